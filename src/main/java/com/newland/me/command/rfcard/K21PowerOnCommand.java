package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Switches the contactless field on, waits for a card of the kinds asked for, and powers it on,
 * with the Mifare mode of the terminal's secure chip. Request: the kinds (1 byte,
 * {@link RFCardTypeConverter} bits); the timeout (1 byte, seconds); the Mifare mode (1 byte: 0x00
 * answer the ATQA/ATQB without anticollision, 0x02 run anticollision). Answer: as
 * {@link PowerOnCommand}'s: the kind found (1 byte), the serial number (length byte, up to 10
 * bytes), the ATQA or ATS (length byte, up to 255 bytes). No card within the timeout: kind 0x00,
 * with an empty serial number and answer.
 */
@CommandDef(code = { 0x21, 0x10 }, response = K21PowerOnCommand.Response.class)
public class K21PowerOnCommand extends AbstractCommand<K21PowerOnCommand.Response> {
	// Several kinds are or-ed into one byte by RFCardTypeConverter.
	@PacketField(index = 0, description = "card kinds", minLength = 1, maxLength = 1, converter = RFCardTypeConverter.class)
	private RFCardType[] cardTypes;
	@PacketField(index = 1, description = "timeout (s)", minLength = 1, maxLength = 1)
	private int timeout;
	@PacketField(index = 2, description = "Mifare mode", minLength = 1, maxLength = 1)
	private byte cardMode;

	// cardMode stays 0x00, so this form never asks for anticollision.
	public K21PowerOnCommand(RFCardType cardType, int timeout) {
		this.cardTypes = new RFCardType[] { cardType };
		this.timeout = timeout;
	}

	// cardMode is sent as given: 0x00 skips anticollision and 0x02 runs it.
	public K21PowerOnCommand(RFCardType[] cardTypes, int timeout, byte cardMode) {
		this.cardTypes = cardTypes;
		this.timeout = timeout;
		this.cardMode = cardMode;
	}

	/** The card found, laid out as {@link PowerOnCommand.Response}. */
	@ResponseDef
	public static class Response extends PowerOnCommand.Response {
	}
}
