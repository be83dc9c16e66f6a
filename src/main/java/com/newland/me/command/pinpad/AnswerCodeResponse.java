package com.newland.me.command.pinpad;

import com.newland.mtypex.packet.AbstractResponse;

/**
 * An answer whose module reads the answer code itself: an error answer reaches the module too
 * (with its fields left empty) instead of raising an exception, so that the module can name the
 * error.
 */
public abstract class AnswerCodeResponse extends AbstractResponse {

	@Override
	public boolean isSuccess() {
		// This is always true, so callers must check getAnswerCode(); only "00" means success.
		return true;
	}

	/** The two-character answer code; "00" is success. */
	public String getAnswerCode() {
		return getResponseCode();
	}
}
