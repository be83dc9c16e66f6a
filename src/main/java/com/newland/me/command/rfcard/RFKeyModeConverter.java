package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes an {@link RFKeyMode} as one byte, the code its name ends with: 0x00 or 0x60 key A, 0x01
 * or 0x61 key B.
 */
public class RFKeyModeConverter extends EnumConverter {

	public RFKeyModeConverter() {
		// One single-byte code for each RFKeyMode constant.
		super(RFKeyMode.class, new byte[][] { { 0x00 }, { 0x60 }, { 0x01 }, { 0x61 } });
	}
}
