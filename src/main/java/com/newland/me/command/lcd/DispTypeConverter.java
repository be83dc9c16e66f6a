package com.newland.me.command.lcd;

import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes a {@link DispType} as one byte: 0x00 normal, 0x01 reversed.
 */
public class DispTypeConverter extends EnumConverter {

	public DispTypeConverter() {
		// Row i is the code of the DispType constant at position i, so the rows must follow the
		// enum's order.
		super(DispType.class, new byte[][] { { 0x00 }, { 0x01 } });
	}
}
