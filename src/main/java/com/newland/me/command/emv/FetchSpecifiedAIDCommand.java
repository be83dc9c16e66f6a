package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Reads one stored AID parameter set. Request: the AID (one-byte length, up to 16 bytes). Answer
 * ({@link TlvResponse}): the set as BER-TLV, as it was stored. An AID that is not stored is an
 * error answer.
 */
@CommandDef(code = { 0x26, 0x03 }, response = TlvResponse.class)
public class FetchSpecifiedAIDCommand extends AbstractCommand<TlvResponse> {
	// An AID that is not stored gives an error answer, not an empty TLV.
	@PacketField(index = 0, description = "AID", maxLength = 16)
	private byte[] aid;

	public FetchSpecifiedAIDCommand(byte[] aid) {
		this.aid = aid;
	}
}
