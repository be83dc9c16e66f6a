package com.newland.device.command.pin;

import com.newland.mtypex.packet.AbstractResponse;

/**
 * An answer whose module reads the answer code itself: an error answer (no fields) reaches the
 * module too instead of raising an exception, so that the module can name the error ("41" check
 * value error, "43" invalid index, "45" key data length error, "46" invalid TR31 format).
 */
public abstract class AnswerCodeResponse extends AbstractResponse {

	@Override
	public boolean isSuccess() {
		// Always true, so error answers still reach the module. On anything other than "00" the
		// subclass fields stay unset, so check getAnswerCode before reading them.
		return true;
	}

	/** The terminal's two-character answer code; "00" is success. */
	public String getAnswerCode() {
		return getResponseCode();
	}
}
