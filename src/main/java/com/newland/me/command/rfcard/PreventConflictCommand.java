package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Runs the anticollision loop over the cards in the field. Request: no fields. Answer: the serial
 * number of the card it settled on (length byte, then up to 10 bytes). No card: an error answer.
 */
@CommandDef(code = { 0x21, 0x0D }, response = PreventConflictCommand.Response.class)
public class PreventConflictCommand extends AbstractCommand<PreventConflictCommand.Response> {

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Length-prefixed, up to 10 bytes; feed it to ChooseCardCommand.
		 */
		@PacketField(index = 0, description = "serial number", maxLength = 10)
		private byte[] cardSerialNo;

		public byte[] getCardSerialNo() {
			return cardSerialNo;
		}
	}
}
