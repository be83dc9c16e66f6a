package com.newland.me.module.emv.impl;

import android.content.Context;
import android.os.Handler;

import com.newland.me.emv.trans.EmvCallbacks;
import com.newland.me.emv.trans.EmvContextHelper;
import com.newland.me.emv.trans.EmvSessionHolder;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.rfcard.RFResult;

import java.math.BigDecimal;

/**
 * Carries the EMV transaction in progress between threads: the kernel's callbacks register here
 * the task that waits for the application's answer (application, amount, PIN, card answer), and
 * the answers reach that task through the callback methods; the dialogs of the kernel and of the
 * level-3 listeners go to the UI thread through its handler. The card slot, the contactless card
 * found and the transaction sequence counter are those of the session it is attached to.
 */
public class ContextHelper implements EmvCallbacks.AidSelectCallback, EmvCallbacks.AmtEntryCallback,
		EmvCallbacks.PinEntryCallback, EmvCallbacks.IccCommCallback {
	/**
	 * Only one instance exists, so only one transaction's session and tasks are held at a time.
	 */
	private static final ContextHelper INSTANCE = new ContextHelper();

	/**
	 * The tasks are volatile because one thread registers them and another thread delivers the
	 * answer.
	 */
	volatile EmvOperImpl.AidSelectTask aidSelectTask;
	volatile EmvOperImpl.AmountEntryTask amountEntryTask;
	volatile EmvOperImpl.PinEntryTask pinEntryTask;
	volatile EmvOperImpl.IccCommTask iccCommTask;
	private volatile Context context;
	private volatile Handler handler;
	private volatile EmvSessionHolder session;

	public static ContextHelper getInstance() {
		return INSTANCE;
	}

	/** The session of the transaction that starts, with its application context and UI handler. */
	public void attach(Context context, Handler handler, EmvSessionHolder session) {
		this.context = context;
		this.handler = handler;
		this.session = session;
	}

	public Handler getHandler() {
		return handler;
	}

	/** {@link #getHandler()}. */
	public Handler getUiHandler() {
		return getHandler();
	}

	public Context getContext() {
		return context;
	}

	/**
	 * These calls read the attached session, so attach must have run first.
	 */
	ICCardSlot getIcCardSlot() {
		return session.getIccSlot();
	}

	ICCardType getIcCardType() {
		return session.getIccCardType();
	}

	RFResult getRfResult() {
		return session.getRfResult();
	}

	void setRfResult(RFResult rfResult) {
		session.setRfResult(rfResult);
	}

	/** The transaction sequence counter; null when the listener generates it. */
	EmvContextHelper getTransSeqGenerator() {
		return session.getEmvHelper();
	}

	@Override
	public void onAidSelected(byte[] aid) {
		aidSelectTask.setSelectedAid(aid);
	}

	@Override
	public void onAmountEntered(BigDecimal amount) {
		amountEntryTask.setAmount(amount);
	}

	@Override
	public void onPinEntered(int result, byte[] pinBlock) {
		// The task is read once, so the null check and the call use the same task even if the
		// field changes meanwhile. A PIN answer with no task waiting is dropped.
		EmvOperImpl.PinEntryTask task = pinEntryTask;
		if (task != null) {
			task.setPinResult(result, pinBlock);
		}
	}

	@Override
	public void onIccResponse(byte[] response) {
		iccCommTask.setResponse(response);
	}
}
