package com.newland.mtypex.tlv;

import com.newland.mtype.tlv.TLVPackage;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV items kept in the order they were added: a tag of one or more bytes (more follow a
 * first byte whose low five bits are all set, and each byte with its top bit set), a length of
 * one byte below 0x80, else 0x81 or 0x82 and one or two length bytes, then the value.
 */
public class SimpleTLVPackage implements TLVPackage {
	private final Map<Integer, byte[]> items = new LinkedHashMap<Integer, byte[]>();

	@Override
	public void append(int tag, byte[] value) {
		// Adding a tag again replaces its value but keeps its first position in the order.
		items.put(tag, value);
	}

	@Override
	public byte[] getValue(int tag) {
		return items.get(tag);
	}

	@Override
	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : items.entrySet()) {
			int tag = e.getKey();
			// Leading zero bytes of the tag are not written, so 0x9F02 goes out as 9F 02.
			for (int shift = 24; shift > 0; shift -= 8) {
				if ((tag >>> shift) != 0) {
					out.write(tag >>> shift);
				}
			}
			out.write(tag);
			byte[] v = e.getValue();
			// Example: a 300-byte value gets 82 01 2C, a 200-byte one 81 C8, a 5-byte one 05.
			if (v.length > 0xff) {
				out.write(0x82);
				out.write(v.length >> 8);
			} else if (v.length >= 0x80) {
				out.write(0x81);
			}
			// write(int) keeps only the low byte of the length.
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}

	@Override
	public void unpack(byte[] data) {
		int pos = 0;
		while (pos < data.length) {
			int tag = data[pos++] & 0xff;
			if ((tag & 0x1f) == 0x1f) {
				int b;
				do {
					b = data[pos++] & 0xff;
					// The tag bytes accumulate into one int, the first byte highest.
					tag = (tag << 8) | b;
				} while ((b & 0x80) != 0);
			}
			int len = data[pos++] & 0xff;
			// Only the one- and two-byte long forms are read.
			if (len == 0x81) {
				len = data[pos++] & 0xff;
			} else if (len == 0x82) {
				len = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
				pos += 2;
			}
			byte[] v = new byte[len];
			System.arraycopy(data, pos, v, 0, len);
			pos += len;
			items.put(tag, v);
		}
	}
}
