/*
 * Converts Date values to and from 14-digit yyyyMMddHHmmss timestamps, formatting and parsing with
 * SimpleDateFormat in the English locale and the default time zone.
 */
package com.newland.codec.date;

import com.newland.mtypex.serializer.Serializer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 
 *         时间串序列化器
 */
public class DateSerializer implements Serializer {

	@Override
	public byte[] serialize(Object value) throws Exception {
		if (!(value instanceof Date)) {
			throw new IllegalArgumentException("DateSerializer not support type:"
					+ value.getClass());
		}
		Date date = (Date) value;
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(date)
				.getBytes();
	}

	@Override
	public Object deserialize(byte[] data, int offset, int len) throws Exception {
		// Exactly 14 bytes are required; only that slice, starting at offset, is copied and
		// parsed.
		if (len != 14) {
			throw new IllegalArgumentException("len should be 14");
		}
		byte[] destTagV = new byte[len];
		System.arraycopy(data, offset, destTagV, 0, len);
		Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).parse(new String(destTagV));
		return date;
	}
}
