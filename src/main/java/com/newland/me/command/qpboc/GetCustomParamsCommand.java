package com.newland.me.command.qpboc;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Reads the user parameters stored in the terminal. Request: no fields. Answer: the parameters
 * (two-byte length; empty when none were stored).
 */
@CommandDef(code = { 0x27, 0x03 }, response = GetCustomParamsCommand.Response.class)
public class GetCustomParamsCommand extends AbstractCommand<GetCustomParamsCommand.Response> {

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * The data is empty when nothing was stored, so check the length before parsing; it is at
		 * most 1024 bytes, the same limit SetCustomParamsCommand sends.
		 */
		@PacketField(index = 0, description = "user parameters", maxLength = 1024)
		private byte[] data;

		public byte[] getData() {
			return data;
		}
	}
}
