package com.newland.me.codec;

import com.newland.codec.date.ByteConverter;
import com.newland.mtypex.codec.Serializer;

/** {@link ByteConverter} under the name some packets use. */
public class ByteFieldHandler extends ByteConverter implements Serializer {
}
