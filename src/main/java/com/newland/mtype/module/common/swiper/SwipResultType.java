package com.newland.mtype.module.common.swiper;

/**
 * Whether a swipe read gave the card's tracks.
 */
public enum SwipResultType {
	/**
	 * The many-argument SwipResult constructor always sets SUCCESS.
	 */
	SUCCESS, SWIP_FAILED
}
