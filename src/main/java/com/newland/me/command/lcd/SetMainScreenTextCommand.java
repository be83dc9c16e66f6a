package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the text of the terminal's idle screen, shown between rows 10 and 203. Request: the text
 * (2 length bytes, then up to 1024 bytes), which the terminal keeps. Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x08 }, response = AbstractCommand.EmptyResponse.class)
public class SetMainScreenTextCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The text is raw bytes, unlike DrawCommand's String, so the caller encodes it; two length
	// bytes, capped at 1024.
	@PacketField(index = 0, description = "text", maxLength = 1024)
	private byte[] text;

	public SetMainScreenTextCommand(byte[] text) {
		this.text = text;
	}
}
