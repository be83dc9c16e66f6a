package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Reads an authenticated Mifare block. Request: the block number (1 byte). Answer: the block (16
 * bytes). Block not authenticated: an error answer.
 */
@CommandDef(code = { 0x21, 0x08 }, response = ReadDataBlockCommand.Response.class)
public class ReadDataBlockCommand extends AbstractCommand<ReadDataBlockCommand.Response> {
	// The block number only; authenticate its sector first.
	@PacketField(index = 0, description = "block", minLength = 1, maxLength = 1)
	private int blockNo;

	public ReadDataBlockCommand(int blockNo) {
		this.blockNo = blockNo;
	}

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Always exactly 16 bytes, a whole Mifare block.
		 */
		@PacketField(index = 0, description = "block data", minLength = 16, maxLength = 16)
		private byte[] data;

		public byte[] getData() {
			return data;
		}
	}
}
