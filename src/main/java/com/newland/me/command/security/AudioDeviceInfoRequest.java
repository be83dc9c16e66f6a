package com.newland.me.command.security;

import com.newland.mtypex.packet.CommandDef;

/**
 * {@link GetDeviceInfoByAudioCommand} under the name some modules use.
 */
@CommandDef(code = { 0x1F, 0x05 }, response = GetDeviceInfoByAudioCommand.Response.class)
public class AudioDeviceInfoRequest extends GetDeviceInfoByAudioCommand {

	// Same code and fields as GetDeviceInfoByAudioCommand.
	public AudioDeviceInfoRequest(byte[] mode) {
		super(mode);
	}
}
