package com.newland.depend.enums;

/** What the terminal's readers hold. */
public enum CARD_STATE {
	/**
	 * There is no swipe state, because a swiped card is not held in a reader.
	 */
	IC_CARD, RF_CARD, NO_CARD
}
