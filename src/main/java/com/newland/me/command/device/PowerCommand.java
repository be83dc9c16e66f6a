package com.newland.me.command.device;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Puts the terminal to sleep (mode 0) or shuts it down (mode 1). Request: the mode, one byte.
 * Answer: no fields.
 */
@CommandDef(code = { 0x1D, 0x08 }, response = AbstractCommand.EmptyResponse.class)
public class PowerCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "mode", minLength = 1, maxLength = 1)
	private byte mode;

	// The constructor is private, so only modes 0 (sleep) and 1 (shutdown) can be built, through
	// the two factories.
	private PowerCommand(int mode) {
		this.mode = (byte) mode;
	}

	public static PowerCommand sleepCommand() {
		return new PowerCommand(0);
	}

	public static PowerCommand shutdownCommand() {
		return new PowerCommand(1);
	}
}
