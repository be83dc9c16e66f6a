package com.newland.me.command.lcd;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Shows text on the display for a time, then clears it. Request: the text (2 length bytes, then
 * up to 1024 bytes of GBK text); the time (4 bytes, seconds). Answer (at once, not after the
 * time): no fields.
 */
@CommandDef(code = { 0x23, 0x07 }, response = AbstractCommand.EmptyResponse.class)
public class DrawWithinTimeCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// This has the same 1024-byte GBK limit as DrawCommand.
	@PacketField(index = 0, description = "text", maxLength = 1024)
	private String text;
	@PacketField(index = 1, description = "time (s)", minLength = 4, maxLength = 4)
	private int time;

	// The answer arrives at once, so the next command may reach the terminal while this text is
	// still shown.
	public DrawWithinTimeCommand(String text, int time) {
		this.text = text;
		this.time = time;
	}
}
