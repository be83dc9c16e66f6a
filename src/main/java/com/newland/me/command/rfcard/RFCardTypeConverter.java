package com.newland.me.command.rfcard;

import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtypex.serializer.Serializer;

/**
 * Codes contactless card kinds as one byte of {@link RFCardType#getCode()} bits: 0x01 type A,
 * 0x02 type B, 0x04 Mifare One. A set of kinds is sent or-ed together; the kind read back is the
 * one whose code the byte holds, none (null) for 0x00 (no card found).
 */
public class RFCardTypeConverter implements Serializer {

	@Override
	public byte[] serialize(Object value) throws Exception {
		// Takes one kind or an array of kinds, so single-kind and multi-kind fields share this
		// converter.
		RFCardType[] types = value instanceof RFCardType[] ? (RFCardType[]) value
				: new RFCardType[] { (RFCardType) value };
		int bits = 0;
		for (RFCardType type : types) {
			// For example, kinds A and B give 0x01 | 0x02 = 0x03. An empty array gives 0x00.
			bits |= type.getCode();
		}
		return new byte[] { (byte) bits };
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		// 0x00 means no card and reads as null.
		if (data[offset] == 0x00) {
			return null;
		}
		for (RFCardType type : RFCardType.values()) {
			// The mask keeps a byte of 0x80 or above from turning negative before the compare.
			if (type.getCode() == (data[offset] & 0xFF)) {
				return type;
			}
		}
		// Only a single kind's code reads back; a byte holding or-ed bits, such as 0x03, ends
		// here.
		throw new IllegalArgumentException("unknown contactless card type " + (data[offset] & 0xFF));
	}
}
