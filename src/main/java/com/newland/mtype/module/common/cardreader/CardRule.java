package com.newland.mtype.module.common.cardreader;

/**
 * Whether a chip card may be read by its magnetic stripe (a fallback to the lower technology).
 */
public enum CardRule {
	/** A swiped chip card counts as a swipe. */
	ALLOW_LOWER,
	/** A swiped chip card is refused: it must be inserted. */
	UN_ALLOW_LOWER
}
