package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Subtracts from an authenticated Mifare value block. Request: the block number (1 byte); the
 * amount (4 bytes, least significant first, as Mifare values are). Answer: no fields. Block not
 * authenticated, not a value block, or value too small: an error answer.
 */
@CommandDef(code = { 0x21, 0x0B }, response = AbstractCommand.EmptyResponse.class)
public class DecrementCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "block", minLength = 1, maxLength = 1)
	private int blockNo;
	// Exactly 4 bytes, and the caller orders them least significant first.
	@PacketField(index = 1, description = "amount", minLength = 4, maxLength = 4)
	private byte[] decrement;

	public DecrementCommand(int blockNo, byte[] decrement) {
		this.blockNo = blockNo;
		this.decrement = decrement;
	}
}
