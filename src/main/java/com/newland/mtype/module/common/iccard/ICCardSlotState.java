package com.newland.mtype.module.common.iccard;

/**
 * Whether a chip card slot holds a card.
 */
public enum ICCardSlotState {
	/**
	 * Only two states, so a state alone cannot tell a powered card from an unpowered one.
	 */
	NO_CARD, CARD_INSERTED
}
