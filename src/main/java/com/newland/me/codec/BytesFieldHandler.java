package com.newland.me.codec;

import com.newland.codec.date.BytesConverter;
import com.newland.mtypex.codec.Serializer;

/** {@link BytesConverter} under the name some packets use. */
public class BytesFieldHandler extends BytesConverter implements Serializer {
}
