package com.newland.me.command.security;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks the terminal what it is, the way the audio-jack link asks it. Request: a mode (1 byte; the
 * SDK sends 0x00). Answer: as {@link GetDeviceInfoCommand}'s.
 */
@CommandDef(code = { 0x1F, 0x05 }, response = GetDeviceInfoByAudioCommand.Response.class)
public class GetDeviceInfoByAudioCommand extends AbstractCommand<GetDeviceInfoByAudioCommand.Response> {
	// A byte array held to exactly one byte by the field's length limits.
	@PacketField(index = 0, description = "mode", minLength = 1, maxLength = 1)
	private byte[] mode;

	// mode must hold exactly one byte to fit the fixed-length field.
	public GetDeviceInfoByAudioCommand(byte[] mode) {
		this.mode = mode;
	}

	/** The terminal's description, laid out as {@link GetDeviceInfoCommand.Response}. */
	@ResponseDef
	public static class Response extends GetDeviceInfoCommand.Response {
	}
}
