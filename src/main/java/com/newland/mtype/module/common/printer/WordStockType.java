package com.newland.mtype.module.common.printer;

/**
 * The built-in font library the printer draws text with ({@link Printer#setWordStock}).
 */
public enum WordStockType {
	/** 16 x 16 dot characters. */
	PIX_16,
	/** 24 x 24 dot characters. */
	PIX_24
}
