/*
 * STAND-IN for the EMV transaction types of the application's POS library (outside code, not
 * available here).
 */
package com.quavirex.poslib.commons.emv;

/**
 * The kind of an EMV transaction.
 */
public enum EmvTransactionType {
	PURCHASE
}
