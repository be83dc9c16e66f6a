package com.newland.mtypex.serializer;

/**
 * Turns a field's value into its bytes in a packet and back.
 */
public interface Serializer {

	byte[] serialize(Object value) throws Exception;

	/**
	 * data[offset, offset+len) holds only this field's bytes, with any length prefix already
	 * consumed.
	 */
	Object deserialize(byte[] data, int offset, int len) throws Exception;
}
