package com.newland.mtype.module.common.printer;

/**
 * The kind of characters a font setting applies to ({@link Printer#setFontType}).
 */
public enum LiteralType {
	/** Chinese characters. */
	CHINESE,
	/** Latin letters, digits and signs. */
	WESTERN
}
