package com.newland.me.command.emv;

import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * An answer that carries EMV data: BER-TLV, with a two-byte length.
 */
@ResponseDef
public class TlvResponse extends AbstractResponse {
	/**
	 * Shared by ReadTransInfoCommand and SecondIssuanceCommand. Up to 4096 bytes of TLV fit in one
	 * answer.
	 */
	@PacketField(index = 0, description = "TLV data", maxLength = 4096)
	private byte[] data;

	public byte[] getData() {
		return data;
	}
}
