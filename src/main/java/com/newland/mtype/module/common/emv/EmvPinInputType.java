package com.newland.mtype.module.common.emv;

/**
 * The kind of PIN the card asks for.
 */
public enum EmvPinInputType {
	/**
	 * Ordinals follow this order; moving a constant changes its ordinal.
	 */
	OFFLINE, OFFLINE_ONLY, EC_ONLINE, ONLINE
}
