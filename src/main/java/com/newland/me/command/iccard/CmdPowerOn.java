/*
 * Declares the same code, 0x20 0x03, and ATR answer type as PowerOnCommand, so both send one
 * request.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link PowerOnCommand} under the name some modules use.
 */
@CommandDef(code = { 0x20, 0x03 }, response = PowerOnCommand.Response.class)
public class CmdPowerOn extends PowerOnCommand {

	public CmdPowerOn(ICCardSlot slot, ICCardType type) {
		// The parent keeps slot and card type as the two one-byte fields it sends.
		super(slot, type);
	}
}
