package com.newland.device.command.printer;

import com.newland.me.command.printer.DensityCommand;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link DensityCommand} under the name this command family gives it (code 1B 06). Request:
 * density level, 1 byte. The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x06 }, response = AbstractCommand.EmptyResponse.class)
public class DensityCmd extends DensityCommand {

	// One byte on the wire, so only density levels 0 to 255.
	public DensityCmd(int density) {
		super(density);
	}
}
