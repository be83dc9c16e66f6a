package com.newland.me.command.fileio;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks for the size of the terminal's file store and the space its files take. Request: no
 * fields. Answer: total space (4 bytes, big-endian, bytes); used space (4 bytes, big-endian,
 * bytes).
 */
@CommandDef(code = { 0x25, 0x04 }, response = QuerySpaceCommand.Response.class)
public class QuerySpaceCommand extends AbstractCommand<QuerySpaceCommand.Response> {

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Both values are in bytes. Free space is their difference, e.g. total 8388608 and used
		 * 1048576 leave 7340032.
		 */
		@PacketField(index = 0, description = "total space", minLength = 4, maxLength = 4)
		private int totalSpace;
		/**
		 * Read after total space, because the order of the fields is the order on the wire.
		 */
		@PacketField(index = 1, description = "used space", minLength = 4, maxLength = 4)
		private int usedSpace;

		public int getTotalSpace() {
			return totalSpace;
		}

		public int getUsedSpace() {
			return usedSpace;
		}
	}
}
