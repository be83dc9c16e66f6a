package com.newland.me.command.printer;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the space between printed lines (code 1B 05). Request: space in dots, 1 byte. The answer
 * has no fields.
 */
@CommandDef(code = { 0x1B, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class LineSpaceCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The space is in dots and fits one byte, 0 to 255; InitCommand returns it to the default.
	@PacketField(index = 0, description = "line space", minLength = 1, maxLength = 1)
	private int lineSpace;

	public LineSpaceCommand(int lineSpace) {
		this.lineSpace = lineSpace;
	}
}
