package com.newland.mtype.module.common.emv;

import com.newland.mtype.common.Const;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * EMV data whose fields are bound to tags with {@link EmvTagDefined}; it is packed to and unpacked
 * from BER-TLV. A byte[] field holds the value as is; an Integer (or int) the value read as a
 * big-endian number, written in as few bytes as it needs; a byte the one value byte; a String the
 * digits of a numeric tag (hex of the value, trailing 'F' padding dropped; written as BCD with a
 * leading 0 for an odd count), except for the text tags 5F20, 8A and 9F1E, whose String is the
 * value in the device charset.
 */
public abstract class AbstractEmvPackage {
	/**
	 * Only these tags read and write a String as bytes in Const.DEFAULT_CHARSET. A String field on
	 * any other tag is packed as BCD digits, so a new text tag must be listed here.
	 */
	private static final Set<Integer> TEXT_TAGS = new LinkedHashSet<Integer>(Arrays.asList(0x5F20, 0x8A, 0x9F1E));

	/** The tags of the class's bound fields, its superclasses' first. */
	public static Set<Integer> getRelativeTags(Class<?> type) {
		// The LinkedHashSet keeps the superclass-first order and drops a tag that is bound twice.
		Set<Integer> tags = new LinkedHashSet<Integer>();
		for (Field f : tagFields(type)) {
			tags.add(f.getAnnotation(EmvTagDefined.class).tag());
		}
		return tags;
	}

	/** The set fields as TLV, in declaration order. */
	public byte[] pack() {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		try {
			for (Field f : tagFields(getClass())) {
				// Null fields are skipped, so an unset object field adds no tag. An int or byte
				// field can never be null, so it is always packed, even at 0.
				Object v = f.get(this);
				if (v != null) {
					int tag = f.getAnnotation(EmvTagDefined.class).tag();
					tlv.append(tag, encode(tag, v));
				}
			}
		} catch (Exception e) {
			// Reflection failures, and a field type that encode cannot cast, come out as
			// IllegalArgumentException.
			throw new IllegalArgumentException("failed to pack " + getClass().getSimpleName(), e);
		}
		return tlv.pack();
	}

	/** Sets every bound field whose tag is in the TLV data; the other fields keep their values. */
	public void unpack(byte[] data) {
		TLVPackage tlv = ISOUtils.newTlvPackage();
		tlv.unpack(data);
		try {
			for (Field f : tagFields(getClass())) {
				int tag = f.getAnnotation(EmvTagDefined.class).tag();
				byte[] value = tlv.getValue(tag);
				// A tag missing from the data leaves its field as it was.
				if (value != null) {
					f.set(this, decode(tag, f.getType(), value));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("failed to unpack " + getClass().getSimpleName(), e);
		}
	}

	private static List<Field> tagFields(Class<?> type) {
		List<Class<?>> chain = new ArrayList<Class<?>>();
		// Each superclass is put in front, so its fields come first in both packing and unpacking.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields are skipped even when annotated.
				if (f.isAnnotationPresent(EmvTagDefined.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static byte[] encode(int tag, Object v) throws Exception {
		if (v instanceof byte[]) {
			return (byte[]) v;
		} else if (v instanceof Byte) {
			return new byte[] { (Byte) v };
		} else if (v instanceof Integer) {
			int n = (Integer) v;
			int len = 1;
			// This uses the fewest big-endian bytes. 0 and 0x7F take 1 byte, 0x1234 takes 2, and a
			// negative int always takes 4.
			while (len < 4 && (n >>> (8 * len)) != 0) {
				len++;
			}
			return ISOUtils.intToBytes(n, len, true);
		} else if (TEXT_TAGS.contains(tag)) {
			return ((String) v).getBytes(Const.DEFAULT_CHARSET);
		}
		return ISOUtils.str2bcd((String) v, true);
	}

	private static Object decode(int tag, Class<?> type, byte[] value) throws Exception {
		if (type == byte[].class) {
			return value;
		} else if (type == byte.class || type == Byte.class) {
			// An empty value reads as 0 instead of failing.
			return value.length == 0 ? (byte) 0 : value[0];
		} else if (type == int.class || type == Integer.class) {
			return ISOUtils.bytesToInt(value, 0, value.length, true);
		} else if (TEXT_TAGS.contains(tag)) {
			return new String(value, Const.DEFAULT_CHARSET);
		}
		String digits = ISOUtils.hexString(value);
		int end = digits.length();
		// For example, the value 12 34 5F gives "12345F" and returns "12345"; an all-F value
		// returns "".
		while (end > 0 && digits.charAt(end - 1) == 'F') {
			end--;
		}
		return digits.substring(0, end);
	}
}
