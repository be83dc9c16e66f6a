package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Activates the contactless CPU card found in the field. Request: no fields. Answer: the card's
 * kind (1 byte, {@link RFCardTypeConverter}); its serial number (length byte, then up to 10
 * bytes). No card: an error answer.
 */
@CommandDef(code = { 0x21, 0x11 }, response = ActivateCardCommand.Response.class)
public class ActivateCardCommand extends AbstractCommand<ActivateCardCommand.Response> {

	// A card kind of 0x00 reads back as null here, not as an error.
	@ResponseDef
	public static class Response extends AbstractResponse {
		@PacketField(index = 0, description = "card kind", minLength = 1, maxLength = 1, converter = RFCardTypeConverter.class)
		private RFCardType cardType;
		/**
		 * Length-prefixed, so a serial number shorter than 10 bytes is sent as it is.
		 */
		@PacketField(index = 1, description = "serial number", maxLength = 10)
		private byte[] cardSerialNo;

		public RFCardType getCardType() {
			return cardType;
		}

		public byte[] getCardSerialNo() {
			return cardSerialNo;
		}
	}
}
