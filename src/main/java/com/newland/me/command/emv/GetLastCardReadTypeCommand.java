package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Asks which readers found the card of the last card read. Request: no fields. Answer: the readers
 * (one-byte length, one byte each: 01 magnetic stripe, 02 chip contact, 03 contactless); empty when
 * no card was read.
 */
@CommandDef(code = { 0x26, 0x0C }, response = GetLastCardReadTypeCommand.Response.class)
public class GetLastCardReadTypeCommand extends AbstractCommand<GetLastCardReadTypeCommand.Response> {

	// Three bytes at most, as there are three readers. Zero bytes means no card was read, so check
	// the length before indexing.
	@ResponseDef
	public static class Response extends AbstractResponse {
		@PacketField(index = 0, description = "readers", maxLength = 3)
		private byte[] readers;

		public byte[] getReaders() {
			return readers;
		}
	}
}
