package com.newland.me.command.iccard;

import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes an {@link ICCardSlot} as one byte: 0x01 for IC1.
 */
public class ICCardSlotConverter extends EnumConverter {

	public ICCardSlotConverter() {
		// One code per constant of ICCardSlot, in order. Only IC1 has one.
		super(ICCardSlot.class, new byte[][] { { 0x01 } });
	}
}
