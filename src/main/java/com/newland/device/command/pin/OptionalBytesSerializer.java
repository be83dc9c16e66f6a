package com.newland.device.command.pin;

import com.newland.mtypex.serializer.Serializer;

/**
 * Bytes that may be absent (a KSN for a key that is not DUKPT, a track not read): an empty field
 * stands for none (null).
 */
public class OptionalBytesSerializer implements Serializer {

	@Override
	public byte[] serialize(Object value) {
		return (byte[]) value;
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) {
		// An empty field reads as null, not as an empty array.
		if (len == 0) {
			return null;
		}
		// Copies out of the packet buffer so the field does not share it.
		byte[] b = new byte[len];
		System.arraycopy(data, offset, b, 0, len);
		return b;
	}
}
