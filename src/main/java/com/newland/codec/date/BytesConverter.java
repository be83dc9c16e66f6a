package com.newland.codec.date;

import com.newland.mtypex.serializer.Serializer;

import java.util.Arrays;

/** A byte array field: the bytes as they are. */
public class BytesConverter implements Serializer {

	@Override
	public byte[] serialize(Object value) throws Exception {
		// The array itself is returned, so later changes to it show in what goes out.
		return (byte[]) value;
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		// A copy, so the result does not share storage with the packet buffer.
		return Arrays.copyOfRange(data, offset, offset + len);
	}
}
