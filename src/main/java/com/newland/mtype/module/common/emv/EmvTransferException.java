/*
 * Unchecked failure that stops an EMV transaction, so callers need not declare or catch it.
 */
package com.newland.mtype.module.common.emv;

/**
 * An EMV transaction cannot go on.
 */
public class EmvTransferException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmvTransferException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so it shows in the stack trace.
	 */
	public EmvTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
