package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Powers on the card in a chip card slot. Request: the slot (1 byte, {@link ICCardSlotConverter});
 * the card type (1 byte, {@link ICCardTypeConverter}). Answer: the card's answer to reset (length
 * byte, then up to 255 bytes). No card in the slot: an error answer.
 */
@CommandDef(code = { 0x20, 0x03 }, response = PowerOnCommand.Response.class)
public class PowerOnCommand extends AbstractCommand<PowerOnCommand.Response> {
	// Slot first, then card type, one byte each.
	@PacketField(index = 0, description = "slot", minLength = 1, maxLength = 1, converter = ICCardSlotConverter.class)
	private ICCardSlot slot;
	@PacketField(index = 1, description = "card type", minLength = 1, maxLength = 1, converter = ICCardTypeConverter.class)
	private ICCardType type;

	// Power on before any ApduCommand to this slot. With no card in the slot the terminal answers
	// with an error instead of an ATR.
	public PowerOnCommand(ICCardSlot slot, ICCardType type) {
		this.slot = slot;
		this.type = type;
	}

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * One length byte, so an ATR holds at most 255 bytes.
		 */
		@PacketField(index = 0, description = "ATR", maxLength = 255)
		private byte[] atr;

		/** The card's answer to reset. */
		public byte[] getAtr() {
			return atr;
		}

		/** {@link #getAtr()} under the name some modules use. */
		public byte[] getData() {
			return atr;
		}
	}
}
