package standin.terminal;

import java.io.ByteArrayOutputStream;

/**
 * The terminal's own BER-TLV reading and writing (part of the terminal stand-in).
 */
final class Tlv {
	private Tlv() {
	}

	/** The tag at pos and the position after it. */
	static int[] tag(byte[] d, int pos) {
		int tag = d[pos++] & 0xff;
		if ((tag & 0x1f) == 0x1f) {
			int b;
			do {
				b = d[pos++] & 0xff;
				tag = (tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		return new int[] { tag, pos };
	}

	/** The length at pos and the position of the value. */
	static int[] length(byte[] d, int pos) {
		int len = d[pos++] & 0xff;
		if (len == 0x81) {
			len = d[pos++] & 0xff;
		} else if (len == 0x82) {
			len = ((d[pos] & 0xff) << 8) | (d[pos + 1] & 0xff);
			pos += 2;
		}
		return new int[] { len, pos };
	}

	/** A device parameter tag written with a leading FF is the parameter of the tag after it. */
	static int bare(int tag) {
		if ((tag & 0xff0000) == 0xff0000) {
			return tag & 0xffff;
		}
		if ((tag & 0xffff00) == 0xff00) {
			return tag & 0xff;
		}
		return tag;
	}

	static void write(ByteArrayOutputStream out, int tag, byte[] v) {
		for (int shift = 24; shift > 0; shift -= 8) {
			if ((tag >>> shift) != 0) {
				out.write(tag >>> shift);
			}
		}
		out.write(tag);
		if (v.length > 0xff) {
			out.write(0x82);
			out.write(v.length >> 8);
		} else if (v.length >= 0x80) {
			out.write(0x81);
		}
		out.write(v.length);
		out.write(v, 0, v.length);
	}

	/** The bytes after their length in n bytes, most significant first. */
	static byte[] withLength(byte[] v, int n) {
		byte[] r = new byte[v.length + n];
		for (int i = 0; i < n; i++) {
			r[i] = (byte) (v.length >> (8 * (n - 1 - i)));
		}
		System.arraycopy(v, 0, r, n, v.length);
		return r;
	}
}
