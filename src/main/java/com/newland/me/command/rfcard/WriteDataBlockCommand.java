package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Writes an authenticated Mifare block. Request: the block number (1 byte); the data (16 bytes).
 * Answer: no fields. Block not authenticated: an error answer.
 */
@CommandDef(code = { 0x21, 0x09 }, response = AbstractCommand.EmptyResponse.class)
public class WriteDataBlockCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	@PacketField(index = 0, description = "block", minLength = 1, maxLength = 1)
	private int blockNo;
	// Exactly 16 bytes; the whole block is replaced.
	@PacketField(index = 1, description = "block data", minLength = 16, maxLength = 16)
	private byte[] data;

	public WriteDataBlockCommand(int blockNo, byte[] data) {
		this.blockNo = blockNo;
		this.data = data;
	}
}
