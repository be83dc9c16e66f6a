package com.newland.me.command.rfcard;

import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Sends an APDU to the powered contactless card. Request: the APDU (2 length bytes, then up to
 * 1024 bytes). Answer: the card's answer, data and status word (2 length bytes, then up to 1024
 * bytes). No powered card: an error answer.
 */
@CommandDef(code = { 0x21, 0x03 }, response = ApduCallCommand.Response.class)
public class ApduCallCommand extends AbstractCommand<ApduCallCommand.Response> {
	// The whole command APDU, header included, up to 1024 bytes.
	@PacketField(index = 0, description = "APDU", maxLength = 1024)
	private byte[] apdu;

	public ApduCallCommand(byte[] apdu) {
		this.apdu = apdu;
	}

	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * The status word is the last two bytes of this array.
		 */
		@PacketField(index = 0, description = "card answer", maxLength = 1024)
		private byte[] response;

		/** The card's answer: data and status word. */
		public byte[] getResponse() {
			return response;
		}
	}
}
