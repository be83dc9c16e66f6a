package com.newland.me.command.emv;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Stores one AID parameter set in the terminal. Request: the set as BER-TLV (two-byte length; 9F06
 * is the AID, DF70 the media: 00 contact, 01 contactless). Answer: no fields. The terminal puts the
 * set in its AID list, replacing a set with the same AID.
 */
@CommandDef(code = { 0x26, 0x01 }, response = AbstractCommand.EmptyResponse.class)
public class AddAIDCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// Up to 1024 bytes of TLV; a set whose 9F06 AID is already stored replaces that stored set.
	@PacketField(index = 0, description = "AID parameters TLV", maxLength = 1024)
	private byte[] data;

	public AddAIDCommand(byte[] data) {
		this.data = data;
	}
}
