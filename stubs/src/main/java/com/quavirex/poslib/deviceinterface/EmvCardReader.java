/*
 * STAND-IN for the EMV card reader types of the application's POS library (outside code, not
 * available here): the callback of an EMV transaction and the status it reports.
 */
package com.quavirex.poslib.deviceinterface;

import com.quavirex.poslib.commons.emv.EmvCard;

/**
 * A reader that runs EMV transactions.
 */
public interface EmvCardReader {

	/** What a transaction reports to the application. */
	interface EmvCallback {
		/** The card was read: authorize it with the host. */
		void onRequestOnlineProcessing(EmvCard emvCard);

		void onNotifyEmvStatus(Status status);
	}

	/** A state of the transaction and its text. */
	class Status {
		private final DeviceState state;
		private final String message;

		public Status(DeviceState state, String message) {
			this.state = state;
			this.message = message;
		}

		public DeviceState getState() {
			return state;
		}

		public String getMessage() {
			return message;
		}
	}
}
