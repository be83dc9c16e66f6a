package com.newland.mtypex.codec;

/**
 * {@link com.newland.mtypex.serializer.Serializer} under the name some codecs use.
 */
public interface Serializer extends com.newland.mtypex.serializer.Serializer {
}
