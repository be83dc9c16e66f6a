package com.newland.mtype.module.common.rfcard;

/**
 * Which Mifare key (A or B) an operation uses; the suffix is the key's code in the terminal's
 * commands.
 */
public enum RFKeyMode {
	/**
	 * Two codes per key letter: KEYA has 0x00 and 0x60, KEYB 0x01 and 0x61.
	 */
	KEYA_0X00, KEYA_0X60, KEYB_0X01, KEYB_0X61
}
