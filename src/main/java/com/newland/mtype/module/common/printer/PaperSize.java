package com.newland.mtype.module.common.printer;

/**
 * The width of the paper roll ({@link Printer#setPaperSize}).
 */
public enum PaperSize {
	/** 58 mm paper. */
	PAPER_SIZE_58MM,
	/** 80 mm paper. */
	PAPER_SIZE_80MM
}
