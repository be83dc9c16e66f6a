package com.newland.mtype.tlv;

/**
 * A list of tag-length-value items in BER-TLV form.
 */
public interface TLVPackage {

	void append(int tag, byte[] value);

	byte[] getValue(int tag);

	/**
	 * pack and unpack convert between these items and their BER-TLV bytes.
	 */
	byte[] pack();

	void unpack(byte[] data);
}
