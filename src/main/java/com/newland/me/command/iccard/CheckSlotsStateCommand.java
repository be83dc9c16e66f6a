package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

import java.util.EnumMap;
import java.util.Map;

/**
 * Asks which chip card slots hold a card. Request: no fields. Answer: the slots holding a card (1
 * byte of bits, bit 0 (0x01) for IC1).
 */
@CommandDef(code = { 0x20, 0x02 }, response = CheckSlotsStateCommand.Response.class)
public class CheckSlotsStateCommand extends AbstractCommand<CheckSlotsStateCommand.Response> {

	@ResponseDef
	public static class Response extends AbstractResponse {
		@PacketField(index = 0, description = "slots holding a card", minLength = 1, maxLength = 1)
		private byte slots;

		/** The state of every slot. */
		public Map<ICCardSlot, ICCardSlotState> getSlotsState() {
			// An EnumMap with an entry for every slot, in declaration order, so the map never
			// lacks a slot.
			Map<ICCardSlot, ICCardSlotState> states = new EnumMap<ICCardSlot, ICCardSlotState>(ICCardSlot.class);
			for (ICCardSlot slot : ICCardSlot.values()) {
				// Bit n stands for the slot of ordinal n. So 0x01 marks IC1 as holding a card, and
				// 0x00 marks every slot empty.
				states.put(slot, (slots & (1 << slot.ordinal())) != 0 ? ICCardSlotState.CARD_INSERTED
						: ICCardSlotState.NO_CARD);
			}
			return states;
		}
	}
}
