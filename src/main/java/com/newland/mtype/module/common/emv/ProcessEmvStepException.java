package com.newland.mtype.module.common.emv;

/**
 * The terminal answered an EMV step with a result the flow does not know (code: that result, -1
 * when there was none).
 */
public class ProcessEmvStepException extends EmvTransferException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked like its parent, so catching EmvTransferException catches this one too.
	 */
	public ProcessEmvStepException(int code, String message) {
		super(message);
	}
}
