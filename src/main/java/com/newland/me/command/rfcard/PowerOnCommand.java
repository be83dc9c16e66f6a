package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Switches the contactless field on, waits for a card of the kinds asked for, and powers it on.
 * Request: the kinds (1 byte, {@link RFCardTypeConverter} bits); the timeout (1 byte, seconds);
 * the AID (length byte, then up to 32 bytes of text; empty for none). Answer: the kind of the card
 * found (1 byte, one bit); its serial number (length byte, then up to 10 bytes); its answer to the
 * power-on, ATQA or ATS (length byte, then up to 255 bytes). No card within the timeout (or the
 * command stopped): kind 0x00, with an empty serial number and answer.
 */
@CommandDef(code = { 0x21, 0x01 }, response = PowerOnCommand.Response.class)
public class PowerOnCommand extends AbstractCommand<PowerOnCommand.Response> {
	@PacketField(index = 0, description = "card kinds", minLength = 1, maxLength = 1, converter = RFCardTypeConverter.class)
	private RFCardType[] cardTypes;
	@PacketField(index = 1, description = "timeout (s)", minLength = 1, maxLength = 1)
	private int timeout;
	// Text up to 32 bytes; an empty string asks for no AID.
	@PacketField(index = 2, description = "AID", maxLength = 32)
	private String aid;

	public PowerOnCommand(RFCardType cardType, int timeout, String aid) {
		this.cardTypes = new RFCardType[] { cardType };
		this.timeout = timeout;
		this.aid = aid;
	}

	// This form leaves aid null.
	public PowerOnCommand(RFCardType[] cardTypes, int timeout) {
		this.cardTypes = cardTypes;
		this.timeout = timeout;
	}

	/** A contactless card found: its kind, serial number and answer to the power-on. */
	@ResponseDef
	public static class Response extends AbstractResponse {
		/**
		 * Null when the terminal found no card within the timeout.
		 */
		@PacketField(index = 0, description = "card kind", minLength = 1, maxLength = 1, converter = RFCardTypeConverter.class)
		private RFCardType cardType;
		@PacketField(index = 1, description = "serial number", maxLength = 10)
		private byte[] cardSerialNo;
		/**
		 * ATQA for a type A or Mifare card, ATS for a CPU card; empty when no card is found.
		 */
		@PacketField(index = 2, description = "ATQA/ATS", maxLength = 255)
		private byte[] atr;

		public RFCardType getCardType() {
			return cardType;
		}

		public byte[] getCardSerialNo() {
			return cardSerialNo;
		}

		public byte[] getAtr() {
			return atr;
		}
	}
}
