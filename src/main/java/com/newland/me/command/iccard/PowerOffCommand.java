package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;

/**
 * Powers off the card in a chip card slot. Request: the slot (1 byte, {@link ICCardSlotConverter});
 * the card type (1 byte, {@link ICCardTypeConverter}). Answer: no fields.
 */
@CommandDef(code = { 0x20, 0x04 }, response = AbstractCommand.EmptyResponse.class)
public class PowerOffCommand extends AbstractCommand<AbstractCommand.EmptyResponse> {
	// The slot goes first, then the card type, each one byte through its converter.
	@PacketField(index = 0, description = "slot", minLength = 1, maxLength = 1, converter = ICCardSlotConverter.class)
	private ICCardSlot slot;
	// Coded as the type's position in ICCardType, e.g. 0x00 for a CPU card.
	@PacketField(index = 1, description = "card type", minLength = 1, maxLength = 1, converter = ICCardTypeConverter.class)
	private ICCardType type;

	public PowerOffCommand(ICCardSlot slot, ICCardType type) {
		this.slot = slot;
		this.type = type;
	}
}
