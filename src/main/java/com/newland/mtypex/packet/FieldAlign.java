package com.newland.mtypex.packet;

/**
 * The same as {@link Padding}, under the name some packets use.
 */
public enum FieldAlign {
	/**
	 * Setting either this or padding to RIGHT puts the fill before the value.
	 */
	LEFT, RIGHT
}
