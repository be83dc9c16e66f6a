package com.newland.me.protocol.pin;

import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtypex.converter.EnumConverter;

/**
 * Codes of the PIN protocol.
 */
public class PinCommands {

	/** A {@link PinManageType} as one byte: 0x00 MK/SK, 0x01 DUKPT. */
	public static class PinManageTypeCodec extends EnumConverter {

		public PinManageTypeCodec() {
			// One byte per constant, as the class comment lists: MK/SK 0x00, DUKPT 0x01.
			super(PinManageType.class, new byte[][] { { 0x00 }, { 0x01 } });
		}

		public byte[] encodeManageType(PinManageType type) throws Exception {
			return serialize(type);
		}
	}
}
