/*
 * Packs and unpacks annotated fields by reflection. of collects a class's PacketField fields,
 * including inherited ones, sorts them by index and caches the list per class. encode walks that
 * list and writes each value either as fixed-length bytes with fill or as bytes after a length
 * prefix, and decode walks the same list to read them back. Values go through the field's
 * converter class when one is named, else through the built-in coding of byte, boolean, int,
 * byte[] and String.
 */
package com.newland.mtypex.packet;

import com.newland.mtype.common.Const;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.serializer.Serializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the {@link PacketField}s of an object into packet bytes and reads them back.
 */
public final class PacketFields {
	/**
	 * The sorted field list of each class, filled on first use by of.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

	private PacketFields() {
	}

	/** The annotated fields of the class and its superclasses, in index order. */
	static List<Field> of(Class<?> type) {
		List<Field> fields = FIELDS.get(type);
		if (fields == null) {
			fields = new ArrayList<Field>();
			// Walks up to but not including Object so that superclass fields are included.
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.isAnnotationPresent(PacketField.class) && !Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						fields.add(f);
					}
				}
			}
			// The sort is stable, so fields with equal index keep their collected order, with the
			// subclass's own fields before those of its superclasses.
			Collections.sort(fields, new Comparator<Field>() {
				@Override
				public int compare(Field a, Field b) {
					return a.getAnnotation(PacketField.class).index() - b.getAnnotation(PacketField.class).index();
				}
			});
			FIELDS.put(type, fields);
		}
		return fields;
	}

	public static byte[] encode(Object packet) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Field f : of(packet.getClass())) {
			PacketField pf = f.getAnnotation(PacketField.class);
			byte[] value;
			try {
				// A null value is written as zero bytes: a fixed field becomes all fill, and a
				// variable field gets length 0, which is refused when minLength is above 0.
				Object v = f.get(packet);
				value = v == null ? new byte[0] : serializer(f, pf) == null
						? plainEncode(v, pf) : serializer(f, pf).serialize(v);
			} catch (IllegalArgumentException e) {
				// IllegalArgumentException passes through as it is; other failures are wrapped
				// with the field's name.
				throw e;
			} catch (Exception e) {
				throw new IllegalArgumentException("failed to encode field " + label(f, pf), e);
			}
			if (isFixed(pf)) {
				if (value.length > pf.maxLength()) {
					throw new IllegalArgumentException("field " + label(f, pf) + " is " + value.length
							+ " bytes, longer than its fixed length " + pf.maxLength());
				}
				// With maxLength 8 and a 5-byte value, 3 zero bytes of fill go before the value
				// when right-aligned and after it otherwise.
				byte[] fill = new byte[pf.maxLength() - value.length];
				if (alignRight(pf)) {
					out.write(fill, 0, fill.length);
					out.write(value, 0, value.length);
				} else {
					out.write(value, 0, value.length);
					out.write(fill, 0, fill.length);
				}
			} else {
				if (value.length < pf.minLength() || value.length > pf.maxLength()) {
					throw new IllegalArgumentException("field " + label(f, pf) + " is " + value.length
							+ " bytes, outside " + pf.minLength() + ".." + pf.maxLength());
				}
				// A 300-byte value in a field with maxLength 512 gets the two-byte prefix 0x01
				// 0x2C.
				byte[] len = ISOUtils.intToBytes(value.length, lengthBytes(pf), true);
				out.write(len, 0, len.length);
				out.write(value, 0, value.length);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Fills the fields of the packet from data[offset, offset+len); fields past the end of the data
	 * keep their values.
	 */
	public static void decode(Object packet, byte[] data, int offset, int len) {
		int pos = offset;
		int end = offset + len;
		for (Field f : of(packet.getClass())) {
			// When the data runs out, the remaining fields keep their values, so a shorter answer
			// still decodes.
			if (pos >= end) {
				break;
			}
			PacketField pf = f.getAnnotation(PacketField.class);
			int size;
			if (isFixed(pf)) {
				// A fixed field cut short takes only the bytes left: with maxLength 8 and 3 bytes
				// left, it reads 3.
				size = Math.min(pf.maxLength(), end - pos);
			} else {
				int lb = lengthBytes(pf);
				if (pos + lb > end) {
					throw new IllegalArgumentException("field " + label(f, pf) + ": truncated length");
				}
				size = ISOUtils.bytesToInt(data, pos, lb, true);
				pos += lb;
				if (pos + size > end) {
					throw new IllegalArgumentException("field " + label(f, pf) + ": " + size
							+ " bytes announced, " + (end - pos) + " left");
				}
			}
			try {
				Serializer s = serializer(f, pf);
				f.set(packet, s == null ? plainDecode(f.getType(), data, pos, size) : s.deserialize(data, pos, size));
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalArgumentException("failed to decode field " + label(f, pf), e);
			}
			pos += size;
		}
	}

	private static boolean isFixed(PacketField pf) {
		return pf.minLength() == pf.maxLength();
	}

	private static boolean alignRight(PacketField pf) {
		// Either attribute set to RIGHT right-aligns the value; both default to LEFT.
		return pf.padding() == Padding.RIGHT || pf.align() == FieldAlign.RIGHT;
	}

	private static int lengthBytes(PacketField pf) {
		// maxLength 255 takes a one-byte prefix, and 256 or more takes two.
		return pf.maxLength() > 255 ? 2 : 1;
	}

	private static String label(Field f, PacketField pf) {
		return f.getDeclaringClass().getSimpleName() + "." + f.getName();
	}

	private static Serializer serializer(Field f, PacketField pf) throws Exception {
		// converter takes precedence; codec is used only when converter is left at its default.
		Class<? extends Serializer> c = pf.converter() != Serializer.class ? pf.converter() : pf.codec();
		if (c == Serializer.class) {
			return null;
		}
		// A new instance is made on each call through the no-argument constructor, made accessible
		// so that it can be private. A converter without that constructor fails here, and the
		// caller wraps the error.
		java.lang.reflect.Constructor<? extends Serializer> ctor = c.getDeclaredConstructor();
		ctor.setAccessible(true);
		return ctor.newInstance();
	}

	private static byte[] plainEncode(Object v, PacketField pf) throws Exception {
		if (v instanceof byte[]) {
			return (byte[]) v;
		} else if (v instanceof Byte) {
			return new byte[] { (Byte) v };
		} else if (v instanceof Boolean) {
			return new byte[] { (byte) ((Boolean) v ? 1 : 0) };
		} else if (v instanceof Integer) {
			// An int in a fixed field takes the field's length, so maxLength 2 gives two
			// big-endian bytes.
			return ISOUtils.intToBytes((Integer) v, isFixed(pf) ? pf.maxLength() : 4, true);
		} else if (v instanceof String) {
			return ((String) v).getBytes(Const.DEFAULT_CHARSET);
		}
		throw new IllegalArgumentException("no converter for " + v.getClass().getName());
	}

	private static Object plainDecode(Class<?> type, byte[] data, int offset, int len) throws Exception {
		if (type == byte[].class) {
			return Arrays.copyOfRange(data, offset, offset + len);
		} else if (type == byte.class || type == Byte.class) {
			return data[offset];
		} else if (type == boolean.class || type == Boolean.class) {
			return data[offset] != 0;
		} else if (type == int.class || type == Integer.class) {
			return ISOUtils.bytesToInt(data, offset, len, true);
		} else if (type == String.class) {
			int n = len;
			// Trailing zero bytes, such as the fill of a left-aligned fixed field, are dropped
			// from the string.
			while (n > 0 && data[offset + n - 1] == 0) {
				n--;
			}
			return new String(data, offset, n, Const.DEFAULT_CHARSET);
		}
		throw new IllegalArgumentException("no converter for " + type.getName());
	}
}
