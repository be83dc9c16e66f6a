package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Hands the issuer's reply to the card of the transaction in progress. Request: the reply as
 * BER-TLV (two-byte length; 8A response code as text, "00" approved, and 91, 71, 72, 89 when the
 * issuer sent them). Answer ({@link TlvResponse}): the tags the last {@link EmvProcessCommand} asked
 * for, in its form (encryption included), after the issuer authentication, the scripts and the
 * second GENERATE AC, with DF75 the result: 01 approved, 02 declined, 04 failed.
 */
@CommandDef(code = { 0x26, 0x09 }, response = TlvResponse.class)
public class SecondIssuanceCommand extends AbstractCommand<TlvResponse> {
	// Must carry 8A. Send only after an EmvProcessCommand of the same transaction, since the
	// answer takes its tags and form from that call.
	@PacketField(index = 0, description = "issuer reply TLV", maxLength = 2048)
	private byte[] data;

	public SecondIssuanceCommand(byte[] data) {
		this.data = data;
	}
}
