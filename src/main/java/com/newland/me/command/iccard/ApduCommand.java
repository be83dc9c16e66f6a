package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Sends an APDU to the powered card in a chip card slot. Request: the slot (1 byte,
 * {@link ICCardSlotConverter}); the card type (1 byte, {@link ICCardTypeConverter}); the APDU (2
 * length bytes, then up to 1024 bytes). Answer: the card's answer, data and status word (2 length
 * bytes, then up to 1024 bytes). Card not powered: an error answer.
 */
@CommandDef(code = { 0x20, 0x05 }, response = ApduCommand.Response.class)
public class ApduCommand extends AbstractCommand<ApduCommand.Response> {
	// Slot comes first, then card type, then the APDU.
	@PacketField(index = 0, description = "slot", minLength = 1, maxLength = 1, converter = ICCardSlotConverter.class)
	private ICCardSlot slot;
	@PacketField(index = 1, description = "card type", minLength = 1, maxLength = 1, converter = ICCardTypeConverter.class)
	private ICCardType type;
	// Up to 1024 bytes after the two length bytes. Power on the card with PowerOnCommand first, or
	// the terminal answers with an error.
	@PacketField(index = 2, description = "APDU", maxLength = 1024)
	private byte[] apdu;

	public ApduCommand(ICCardSlot slot, ICCardType type, byte[] apdu) {
		this.slot = slot;
		this.type = type;
		this.apdu = apdu;
	}

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * The last two bytes are the status word, e.g. 90 00 for success. The data, if any, comes
		 * before them.
		 */
		@PacketField(index = 0, description = "card answer", maxLength = 1024)
		private byte[] responseData;

		/** The card's answer: data and status word. */
		public byte[] getResponseData() {
			return responseData;
		}

		/** {@link #getResponseData()} under the name some modules use. */
		public byte[] getData() {
			return responseData;
		}
	}
}
