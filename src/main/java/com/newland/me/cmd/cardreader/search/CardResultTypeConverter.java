package com.newland.me.cmd.cardreader.search;

import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes a {@link CardResultType} as one byte: 0x00 swipe ok, 0x01 swipe failed, 0x02 type A card,
 * 0x03 type B card, 0x04 Mifare One card, 0x05 several contactless cards.
 */
public class CardResultTypeConverter extends EnumConverter {

	public CardResultTypeConverter() {
		// There is one single-byte code for each result, 0x00 to 0x05, matching the result field's
		// length of one byte.
		super(CardResultType.class, new byte[][] { { 0x00 }, { 0x01 }, { 0x02 }, { 0x03 }, { 0x04 }, { 0x05 } });
	}
}
