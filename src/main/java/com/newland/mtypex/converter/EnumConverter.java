/*
 * Maps enum constants to byte codes through a table indexed by ordinal: serialize looks up the
 * code at the constant's ordinal, and deserialize scans the table for equal bytes and returns the
 * constant at that index. Subclasses supply the enum type and the table.
 */
package com.newland.mtypex.converter;

import com.newland.mtypex.serializer.Serializer;

import java.util.Arrays;

/**
 * Codes an enum field: codes[i] are the bytes of the constant with ordinal i.
 */
public abstract class EnumConverter implements Serializer {
	private final Class<? extends Enum<?>> type;
	private final byte[][] codes;

	protected EnumConverter(Class<? extends Enum<?>> type, byte[][] codes) {
		this.type = type;
		this.codes = codes;
	}

	@Override
	public byte[] serialize(Object value) throws Exception {
		int ordinal = ((Enum<?>) value).ordinal();
		// A constant whose ordinal has no entry, such as ordinal 3 with three codes, is refused.
		if (ordinal >= codes.length) {
			throw new IllegalArgumentException("no code for " + value);
		}
		return codes[ordinal];
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		byte[] v = Arrays.copyOfRange(data, offset, offset + len);
		Enum<?>[] constants = type.getEnumConstants();
		// The scan stops at the shorter of the table and the constant list; with duplicate codes
		// the lower ordinal wins.
		for (int i = 0; i < codes.length && i < constants.length; i++) {
			if (Arrays.equals(codes[i], v)) {
				return constants[i];
			}
		}
		throw new IllegalArgumentException("unknown " + type.getSimpleName() + " code "
				+ com.newland.mtype.util.ISOUtils.hexString(v));
	}
}
