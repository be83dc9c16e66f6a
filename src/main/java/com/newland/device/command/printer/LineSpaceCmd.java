package com.newland.device.command.printer;

import com.newland.me.command.printer.LineSpaceCommand;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link LineSpaceCommand} under the name this command family gives it (code 1B 05). Request:
 * space in dots, 1 byte. The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class LineSpaceCmd extends LineSpaceCommand {

	// One byte on the wire, so only line spaces of 0 to 255 dots.
	public LineSpaceCmd(int lineSpace) {
		super(lineSpace);
	}
}
