package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Writes text on the display, in the display type and flush type set last; when the display is
 * full the terminal clears it and goes on. Request: the text (2 length bytes, then up to 1024
 * bytes of GBK text; '\r' is a carriage return). Answer: no fields.
 */
@CommandDef(code = { 0x23, 0x06 }, response = AbstractCommand.EmptyResponse.class)
public class DrawCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The 1024 limit counts encoded bytes, not characters: a GBK Chinese character takes two
	// bytes, so about 512 of them fit.
	@PacketField(index = 0, description = "text", maxLength = 1024)
	private String text;

	public DrawCommand(String text) {
		this.text = text;
	}
}
