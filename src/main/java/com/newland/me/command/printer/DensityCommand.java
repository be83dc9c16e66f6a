package com.newland.me.command.printer;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Sets the print density (code 1B 06). Request: density level, 1 byte. The answer has no fields.
 */
@CommandDef(code = { 0x1B, 0x06 }, response = AbstractCommand.EmptyResponse.class)
public class DensityCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Only 0 to 255 fit in the one byte, and no range is checked here.
	@PacketField(index = 0, description = "density", minLength = 1, maxLength = 1)
	private int density;

	public DensityCommand(int density) {
		this.density = density;
	}
}
