package com.newland.me.common.emv;

import com.newland.emv.jni.type.emv_oper;
import com.newland.mtype.module.common.emv.EmvTransController;

/**
 * One EMV transaction as a controller hands it to its kernel: the controller, the callbacks the
 * kernel calls, the transaction type (9C) and the card reader (0 contact, 1 contactless).
 */
public class EmvTransRequest {
	/**
	 * All fields are final and set once in the constructor, so a request describes one transaction
	 * for its whole run; a new transaction needs a new request.
	 */
	private final EmvTransController controller;
	private final emv_oper oper;
	private final int transType;
	private final int readerType;

	public EmvTransRequest(EmvTransController controller, emv_oper oper, int transType, int readerType) {
		this.controller = controller;
		this.oper = oper;
		this.transType = transType;
		this.readerType = readerType;
	}

	public EmvTransController getController() {
		return controller;
	}

	public emv_oper getOper() {
		return oper;
	}

	public int getTransType() {
		return transType;
	}

	public int getReaderType() {
		return readerType;
	}
}
