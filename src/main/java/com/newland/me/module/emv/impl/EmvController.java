package com.newland.me.module.emv.impl;

import com.newland.mtype.Device;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

/**
 * An EMV transaction on the terminal's level-2 kernel as the kernel's callbacks
 * ({@link EmvOperImpl}) see it: its listener, its data, its amounts and card reader, and the
 * context helper through which the application's answers reach the callback that waits for them.
 */
public abstract class EmvController implements EmvTransController {
	/**
	 * The process-wide helper: all controllers register their waiting tasks in the same place.
	 */
	final ContextHelper contextHelper = ContextHelper.getInstance();
	/** The callbacks the kernel calls during this controller's transactions. */
	protected final EmvOperImpl emvOper;
	private final Device device;
	private final EmvControllerListener listener;
	private final TransState transState = new TransState();
	/** The data of the transaction in progress. */
	protected volatile EmvTransInfo transInfo = new EmvTransInfo();

	protected EmvController(Device device, EmvControllerListener listener) {
		this.device = device;
		this.listener = listener;
		// This is handed over while a subclass's fields are still unset, so the callbacks must not
		// run before construction ends.
		emvOper = new EmvOperImpl(device);
		emvOper.setController(this);
	}

	public Device getDevice() {
		return device;
	}

	public EmvControllerListener getListener() {
		return listener;
	}

	EmvTransInfo getTransInfo() {
		return transInfo;
	}

	public TransState getTransState() {
		return transState;
	}

	/** A new PIN entry starts: answers meant for an earlier one no longer count. */
	void startPinEntry() {
		// With no task registered, an answer that arrives before the new entry registers throws in
		// onPinEntered instead of reaching the old entry.
		contextHelper.pinEntryTask = null;
	}

	int getOfflinePinCount() {
		return getPinTryCount();
	}

	/** The offline PIN tries the card has left; -1 when unknown. */
	protected abstract int getPinTryCount();

	/** The PIN entry's result (above 0: the length of the PIN, 0 none, -1 cancelled) and block. */
	@Override
	public void sendPinInputResult(int pinEntryResult, byte[] pinBlock) {
		// Goes to whichever PIN task is registered at this moment.
		contextHelper.onPinEntered(pinEntryResult, pinBlock);
	}

	/**
	 * The amounts and card reader of the transaction in progress: amounts in minor units (null
	 * until known), the reader 0 contact or 1 contactless.
	 */
	public static class TransState {
		/**
		 * Minor units as text, e.g. "1235" for 12.35.
		 */
		private volatile String amount;
		private volatile String cashbackAmount;
		private volatile int cardReaderType;
		private volatile boolean ecSwitched;

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getCashbackAmount() {
			return cashbackAmount;
		}

		public void setCashbackAmount(String cashbackAmount) {
			this.cashbackAmount = cashbackAmount;
		}

		public int getCardReaderType() {
			return cardReaderType;
		}

		public void setCardReaderType(int cardReaderType) {
			this.cardReaderType = cardReaderType;
		}

		/** Whether the transaction was switched to electronic cash already. */
		public boolean isEcSwitched() {
			return ecSwitched;
		}

		public void resetEcSwitched() {
			ecSwitched = false;
		}
	}
}
