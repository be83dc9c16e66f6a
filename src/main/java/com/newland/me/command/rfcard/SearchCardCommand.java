package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.PacketField;
import com.newland.mtypex.packet.ResponseDef;

/**
 * Switches the contactless field on and waits for a card of the kinds asked for, without powering
 * it on. Request: the kinds (1 byte, {@link RFCardTypeConverter} bits); the timeout (1 byte,
 * seconds). Answer: as {@link PowerOnCommand}'s: the kind found (1 byte), the serial number
 * (length byte, up to 10 bytes), the ATQA (length byte, up to 255 bytes). No card within the
 * timeout: kind 0x00, with an empty serial number and answer.
 */
@CommandDef(code = { 0x21, 0x0C }, response = SearchCardCommand.Response.class)
public class SearchCardCommand extends AbstractCommand<SearchCardCommand.Response> {
	// A single kind, not an array; the converter takes either.
	@PacketField(index = 0, description = "card kinds", minLength = 1, maxLength = 1, converter = RFCardTypeConverter.class)
	private RFCardType cardType;
	@PacketField(index = 1, description = "timeout (s)", minLength = 1, maxLength = 1)
	private int timeout;

	// Only one kind can be asked for; use PowerOnCommand's array form for several.
	public SearchCardCommand(RFCardType cardType, int timeout) {
		this.cardType = cardType;
		this.timeout = timeout;
	}

	/** The card found, laid out as {@link PowerOnCommand.Response}. */
	@ResponseDef
	public static class Response extends PowerOnCommand.Response {
	}
}
