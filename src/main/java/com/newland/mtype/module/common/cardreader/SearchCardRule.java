package com.newland.mtype.module.common.cardreader;

/**
 * The order in which the terminal looks for a card on the readers it opened.
 */
public enum SearchCardRule {
	/** The terminal's usual order. */
	NORMAL
}
