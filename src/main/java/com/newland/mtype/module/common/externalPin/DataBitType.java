package com.newland.mtype.module.common.externalPin;

/**
 * Data bits per character on the serial line to an external pin pad.
 */
public enum DataBitType {
	/**
	 * The ordinal plus five is the bit count, so DATA_BIT_8 has ordinal 3.
	 */
	DATA_BIT_5, DATA_BIT_6, DATA_BIT_7, DATA_BIT_8
}
