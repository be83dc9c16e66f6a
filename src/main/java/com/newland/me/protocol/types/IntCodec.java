package com.newland.me.protocol.types;

import com.newland.codec.date.IntConverter;

/** {@link IntConverter} under the name some callers use: an int written as one byte. */
public class IntCodec extends IntConverter {
}
