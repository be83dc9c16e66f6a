package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Stores one CA public key in the terminal. Request: the key as BER-TLV (two-byte length; 9F06 the
 * RID, 9F22 the key index, DF02 the modulus, DF04 the exponent, and the other key tags). Answer: no
 * fields. The terminal puts the key in its CA key list, replacing a key with the same RID and index.
 */
@CommandDef(code = { 0x26, 0x05 }, response = AbstractCommand.EmptyResponse.class)
public class AddCAPublicKeyCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Up to 1024 bytes of TLV; a key with the same RID (9F06) and index (9F22) replaces the stored
	// one.
	@PacketField(index = 0, description = "CA public key TLV", maxLength = 1024)
	private byte[] data;

	public AddCAPublicKeyCommand(byte[] data) {
		this.data = data;
	}
}
