/*
 * STAND-IN for the device states of the application's POS library (outside code, not available
 * here): the states a terminal reports during an EMV transaction.
 */
package com.quavirex.poslib.deviceinterface;

/**
 * The state of a terminal during a transaction.
 */
public enum DeviceState {
	FAILED, AWAITING_ONLINE_RESPONSE, PROCESSING, INSERT_CARD, APPROVED, DECLINED, INFO
}
