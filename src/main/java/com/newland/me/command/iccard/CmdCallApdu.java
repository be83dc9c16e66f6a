/*
 * Declares the same code, 0x20 0x05, and answer type as ApduCommand, so both send one request with
 * identical fields.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link ApduCommand} under the name some modules use.
 */
@CommandDef(code = { 0x20, 0x05 }, response = ApduCommand.Response.class)
public class CmdCallApdu extends ApduCommand {

	public CmdCallApdu(ICCardSlot slot, ICCardType type, byte[] apdu) {
		// The parent keeps slot, card type and APDU as the three packet fields.
		super(slot, type, apdu);
	}
}
