/*
 * STAND-IN for the TLV list of the application's POS library (outside code, not available here):
 * reads BER-TLV data, picks tags out of it and writes it back as hex.
 */
package com.quavirex.poslib.commons.tlv;

import com.quavirex.poslib.commons.dukpt.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of BER-TLV data objects, each kept as its tag (hex) and its encoded bytes.
 */
public class TLVList {
	private final List<String> tags = new ArrayList<String>();
	private final List<byte[]> encoded = new ArrayList<byte[]>();

	/** The data objects of the BER-TLV bytes, in their order. */
	public static TLVList fromBinary(byte[] data) {
		TLVList list = new TLVList();
		int pos = 0;
		while (pos < data.length) {
			int start = pos;
			if ((data[pos++] & 0x1f) == 0x1f) {
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			String tag = StringUtil.toHexString(Arrays.copyOfRange(data, start, pos));
			int len = data[pos++] & 0xff;
			if (len > 0x80) {
				int n = len & 0x7f;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[pos++] & 0xff);
				}
			}
			pos += len;
			list.tags.add(tag);
			list.encoded.add(Arrays.copyOfRange(data, start, pos));
		}
		return list;
	}

	/** The data objects with the given tags (hex), in the order of the tags; absent ones are left out. */
	public TLVList getTLVs(List<String> wanted) {
		TLVList list = new TLVList();
		for (String tag : wanted) {
			int i = tags.indexOf(tag.toUpperCase());
			if (i >= 0) {
				list.tags.add(tags.get(i));
				list.encoded.add(encoded.get(i));
			}
		}
		return list;
	}

	/** The data objects one after another, in hex. */
	@Override
	public String toString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] e : encoded) {
			out.write(e, 0, e.length);
		}
		return StringUtil.toHexString(out.toByteArray());
	}
}
