package com.newland.mtype.module.common.printer;

/**
 * The size given to the chosen dimension of the characters ({@link Printer#setFontType}).
 */
public enum FontType {
	/** Single size. */
	NORMAL,
	/** Double size. */
	DOUBLE
}
