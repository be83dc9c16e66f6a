package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes an {@link ICCardType} as one byte, its position in ICCardType: 0x00 CPU card, 0x01
 * SLE44X2, ..., 0x10 AT24C256.
 */
public class ICCardTypeConverter extends EnumConverter {

	public ICCardTypeConverter() {
		// The n-th array codes the n-th constant, so reordering ICCardType changes every later
		// code.
		super(ICCardType.class, new byte[][] { { 0x00 }, { 0x01 }, { 0x02 }, { 0x03 }, { 0x04 }, { 0x05 },
				{ 0x06 }, { 0x07 }, { 0x08 }, { 0x09 }, { 0x0A }, { 0x0B }, { 0x0C }, { 0x0D }, { 0x0E }, { 0x0F },
				{ 0x10 } });
	}
}
