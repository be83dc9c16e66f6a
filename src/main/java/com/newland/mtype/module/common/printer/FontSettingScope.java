package com.newland.mtype.module.common.printer;

/**
 * The dimension of the characters a font setting changes ({@link Printer#setFontType}).
 */
public enum FontSettingScope {
	/** The character width. */
	WIDTH,
	/** The character height. */
	HEIGHT
}
