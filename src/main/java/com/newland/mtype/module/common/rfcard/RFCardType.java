package com.newland.mtype.module.common.rfcard;

/**
 * A kind of contactless card. Its code is a bit: a search for several kinds sends their codes
 * or-ed together.
 */
public enum RFCardType {
	/** Type A CPU card. */
	ACARD(0x01),
	/** Type B CPU card. */
	BCARD(0x02),
	/** Mifare One card. */
	M1CARD(0x04),
	/** Any of type A, type B and Mifare One. */
	ABM1CARD(0x07);

	private final int code;

	RFCardType(int code) {
		this.code = code;
	}

	/** The code of the kind in the terminal's commands. */
	public int getCode() {
		// ABM1CARD's 0x07 equals ACARD | BCARD | M1CARD, that is 0x01 | 0x02 | 0x04.
		return code;
	}
}
