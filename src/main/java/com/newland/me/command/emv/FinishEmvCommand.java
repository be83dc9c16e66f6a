package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Ends the EMV transaction in progress (also how one is cancelled). Request: success (1 byte: 01
 * the transaction succeeded, 00 it failed or was cancelled). Answer: no fields. The terminal drops
 * the transaction; ending when none is in progress also succeeds.
 */
@CommandDef(code = { 0x26, 0x0A }, response = AbstractCommand.EmptyResponse.class)
public class FinishEmvCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// False covers both failure and cancel. Ending with no transaction in progress still succeeds,
	// so this may be sent to clear any leftover one.
	@PacketField(index = 0, description = "success", minLength = 1, maxLength = 1)
	private boolean success;

	public FinishEmvCommand(boolean success) {
		this.success = success;
	}
}
