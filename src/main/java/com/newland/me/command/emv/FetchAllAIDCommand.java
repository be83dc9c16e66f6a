package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Lists the AIDs stored in the terminal. Request: no fields. Answer: the AIDs (two-byte length),
 * one after another, each as one length byte and its bytes; empty when none is stored.
 */
@CommandDef(code = { 0x26, 0x02 }, response = FetchAllAIDCommand.Response.class)
public class FetchAllAIDCommand extends AbstractCommand<FetchAllAIDCommand.Response> {

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Walk this by length bytes: 05 followed by five AID bytes, then the next length byte. It
		 * is empty when no AID is stored.
		 */
		@PacketField(index = 0, description = "AIDs", maxLength = 2048)
		private byte[] aids;

		public byte[] getAids() {
			return aids;
		}
	}
}
