package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Reads tags of the transaction in progress (the card's and the terminal's). Request: the tags
 * (two-byte length, one after another). Answer ({@link TlvResponse}): those of them the transaction
 * has, plain.
 */
@CommandDef(code = { 0x26, 0x0B }, response = TlvResponse.class)
public class ReadTransInfoCommand extends AbstractCommand<TlvResponse> {
	// Tags go back to back with no separators, e.g. 9F02 then 5A as 9F 02 5A. A tag the
	// transaction lacks is left out of the answer.
	@PacketField(index = 0, description = "tags", maxLength = 1024)
	private byte[] tags;

	public ReadTransInfoCommand(byte[] tags) {
		this.tags = tags;
	}
}
