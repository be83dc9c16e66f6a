package com.newland.me.codec;

import com.newland.codec.date.IntConverter;
import com.newland.mtypex.codec.Serializer;

/** {@link IntConverter} under the name some packets use. */
public class IntFieldHandler extends IntConverter implements Serializer {
}
