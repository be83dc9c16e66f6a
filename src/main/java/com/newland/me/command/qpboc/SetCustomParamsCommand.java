package com.newland.me.command.qpboc;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Stores the user parameters in the terminal. Request: the parameters (two-byte length, any bytes).
 * Answer: no fields. The terminal keeps them, replacing the ones it had.
 */
@CommandDef(code = { 0x27, 0x02 }, response = AbstractCommand.EmptyResponse.class)
public class SetCustomParamsCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Storing replaces the whole set, so to change one value, read the set with
	// GetCustomParamsCommand, edit it, and send all of it back.
	@PacketField(index = 0, description = "user parameters", maxLength = 1024)
	private byte[] data;

	public SetCustomParamsCommand(byte[] data) {
		this.data = data;
	}
}
