/*
 * Declares the same code, 0x20 0x04, and empty answer as PowerOffCommand, so a power-off request
 * goes out unchanged.
 */
package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;

/**
 * {@link PowerOffCommand} under the name some modules use.
 */
@CommandDef(code = { 0x20, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class CmdPowerOff extends PowerOffCommand {

	public CmdPowerOff(ICCardSlot slot, ICCardType type) {
		// Slot and card type become the parent's two one-byte fields, each coded by its converter.
		super(slot, type);
	}
}
