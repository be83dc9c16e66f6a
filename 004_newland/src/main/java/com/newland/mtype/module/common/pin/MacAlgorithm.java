/*
 * MAC calculation modes accepted by the calcMac methods; the DISPERSE and DISPERSE_DOUBLE groups
 * each repeat the X99, X919, ECB and 9606 modes.
 */
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
	MAC_X99,
	MAC_X919,
	MAC_ECB,
	MAC_9606,
	MAC_CBC,
	DISPERSE_MAC_X99,
	DISPERSE_MAC_X919,
	DISPERSE_MAC_ECB,
	DISPERSE_MAC_9606,
	DISPERSE_DOUBLE_MAC_X99,
	DISPERSE_DOUBLE_MAC_X919,
	DISPERSE_DOUBLE_MAC_ECB,
	DISPERSE_DOUBLE_MAC_9606,
	SM4
}
