package com.newland.me.emv.trans;

import java.math.BigDecimal;

/**
 * How the application's answers reach the kernel callback that waits for them during an
 * {@link InnerEmvTransController} transaction.
 */
public interface EmvCallbacks {

	/** The PIN entry's result (above 0: the PIN's length, 0 none, -1 cancelled) and block. */
	interface PinEntryCallback {
		/**
		 * result -1 means cancelled and 0 means no PIN; only a positive result gives the number of
		 * PIN digits in pinBlock.
		 */
		void onPinEntered(int result, byte[] pinBlock);
	}

	/** The application chosen (null: none). */
	interface AidSelectCallback {
		void onAidSelected(byte[] aid);
	}

	/** The amount entered (null: none). */
	interface AmtEntryCallback {
		void onAmountEntered(BigDecimal amount);
	}

	/** The card's answer to an APDU sent through an outside reader (null: none). */
	interface IccCommCallback {
		void onIccResponse(byte[] response);
	}
}
