package com.newland.codec.date;

import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.serializer.Serializer;

/** An int field written as one byte; read back from however many bytes it has, most significant first. */
public class IntConverter implements Serializer {

	public byte[] encode(int value) {
		// Only the low byte is written: 256 goes out as 00 and -1 as FF. A value over 255 does not
		// read back as written.
		return new byte[] { (byte) value };
	}

	@Override
	public byte[] serialize(Object value) throws Exception {
		return encode((Integer) value);
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		// Reads all len bytes, so a field longer than one byte still decodes.
		return ISOUtils.bytesToInt(data, offset, len, true);
	}
}
