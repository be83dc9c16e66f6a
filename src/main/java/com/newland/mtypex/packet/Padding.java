package com.newland.mtypex.packet;

/**
 * Where a fixed-length field's value sits when it is shorter than the field: LEFT puts the
 * value first with the fill (0x00) after it, RIGHT puts the fill first.
 */
public enum Padding {
	/**
	 * Both this and FieldAlign default to LEFT; either one set to RIGHT puts the fill first.
	 */
	LEFT, RIGHT
}
