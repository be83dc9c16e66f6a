/*
 * Codes a number as a single byte and reads back only the byte at offset.
 */
package com.newland.codec.date;

import com.newland.mtypex.serializer.Serializer;

/** A byte field: one byte. */
public class ByteConverter implements Serializer {

	@Override
	public byte[] serialize(Object value) throws Exception {
		// Only the low 8 bits survive: 300 goes out as 44.
		return new byte[] { ((Number) value).byteValue() };
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		return data[offset];
	}
}
