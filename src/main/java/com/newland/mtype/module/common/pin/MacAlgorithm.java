package com.newland.mtype.module.common.pin;

/**
 * MAC algorithm selector passed to calcMac. If the ordinal is what gets sent to the device,
 * inserting or reordering constants would change the algorithm selected, so new values belong at
 * the end.
 */
public enum MacAlgorithm {
	MAC_X99,/**< ANSI_X99 X9.9*/
	MAC_X919,/**< ANSI_X919 X9.19*/
	MAC_ECB,/**< ANSI_ECB ECB*/
	MAC_9606,/**< ANSI_9606 9606*/
	MAC_CBC,
	DISPERSE_MAC_X99,/**< ANSI_DISPERSE_MAC_X99 X9.9 分散MAC*/
	DISPERSE_MAC_X919,/**< ANSI_DISPERSE_MAC_X919 X9.19 分散MAC*/
	DISPERSE_MAC_ECB,/**< ANSI_DISPERSE_MAC_ECB ECB 分散MAC*/
	DISPERSE_MAC_9606,/**< ANSI_DISPERSE_MAC_9606 9606 分散MAC*/
	DISPERSE_DOUBLE_MAC_X99,/**< ANSI_DISPERSE_DOUBLE_MAC_X99 X9.99*/
	DISPERSE_DOUBLE_MAC_X919,/**< ANSI_DISPERSE_DOUBLE_MAC_X919 X9.19*/
	DISPERSE_DOUBLE_MAC_ECB,/**< ANSI_DISPERSE_DOUBLE_MAC_ECB ECB*/
	DISPERSE_DOUBLE_MAC_9606,/**< ANSI_DISPERSE_DOUBLE_MAC_9606 9606*/
    SM4,
    SM4_UNIONPAY,
    AES,
    /** X9.19 with a triple-DES key, for external pin pads. */
    MAC_X919_3DES
}
