package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.FlushType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes a {@link FlushType} as one byte: 0x00 manual, 0x01 automatic.
 */
public class FlushTypeConverter extends EnumConverter {

	public FlushTypeConverter() {
		// Row i is the code of the FlushType constant at position i, with manual (00) first.
		super(FlushType.class, new byte[][] { { 0x00 }, { 0x01 } });
	}
}
