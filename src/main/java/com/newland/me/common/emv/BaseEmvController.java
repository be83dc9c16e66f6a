package com.newland.me.common.emv;

import com.newland.me.module.emv.impl.EmvController;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.rfcard.RFCardModule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

/**
 * An EMV transaction on a level-2 kernel: starts it with its type, amounts and card reader on a
 * thread of its own, tells the listener the kernel's outcome (online request, or the end), hands
 * the issuer's reply to the kernel for the second issuance, and cancels it. The subclass puts the
 * steps on its kernel through the hooks. Outcomes (EmvTransInfo's execute result): 1 approved, 3
 * online request; any other ends the transaction unsuccessfully.
 */
public abstract class BaseEmvController extends EmvController {
	/**
	 * Execute results as report reads them; any other value, or none, is not an approval.
	 */
	private static final int APPROVED = 1, ONLINE = 3;
	/** The transaction type (9C) when the start does not give one: purchase. */
	private static final int PURCHASE = 0x00;

	private final int transType;
	private final List<EmvExtension> extensions;
	/**
	 * Written by the starting thread and read by secondIssuance and the kernel thread, hence
	 * volatile.
	 */
	private volatile EmvTransRequest currentRequest;
	/**
	 * Set by cancelEmv on any thread and read by report on the kernel thread, hence volatile.
	 */
	private volatile boolean fallbackOnCancel;

	protected BaseEmvController(Device device, EmvControllerListener listener) {
		this(device, PURCHASE, listener);
	}

	/** @param transType the transaction type (9C) of {@link #startEmv(BigDecimal, BigDecimal, boolean)} */
	protected BaseEmvController(Device device, int transType, EmvControllerListener listener) {
		super(device, listener);
		this.transType = transType;
		this.extensions = Collections.emptyList();
	}

	protected BaseEmvController(Device device, EmvControllerListener listener, List<EmvExtension> extensions) {
		super(device, listener);
		this.transType = PURCHASE;
		this.extensions = extensions;
	}

	/** The transaction started last; null before the first. */
	protected EmvTransRequest getCurrentRequest() {
		return currentRequest;
	}

	/** The card reader: 0 contact (this default), 1 contactless. */
	protected int getReaderType() {
		return 0;
	}

	/** Called before the transaction starts. */
	protected abstract void prepare(EmvTransRequest request);

	/** Readies the kernel for a transaction on the contactless (true) or contact reader. */
	protected abstract void beforeEmvStart(boolean rfCard);

	/** Runs the transaction on the kernel up to its outcome; the data added to tlvs. */
	protected abstract EmvTransInfo processTransfer(EmvTransRequest transRequest, EmvTransInfo tlvs);

	/** Hands the issuer's reply to the kernel; the outcome's data added to tlvs. */
	protected abstract EmvTransInfo processSecondIssuance(EmvTransRequest transRequest, SecondIssuanceRequest request,
			EmvTransInfo tlvs);

	/** Tells the kernel whether the card is on the reader, when the start asks to check it. */
	protected abstract void notifyCardEvent(EmvTransRequest transRequest, boolean hit);

	protected abstract EmvLevel2Module asLevel2Module();

	/** The PIN block entered (null: cancelled). */
	public abstract void sendPinInputResult(byte[] pin);

	public abstract void cancelPinInput();

	/** The card's data element of the tag (GET DATA); null when it gives none. */
	public abstract byte[] getIccData(int tag);

	/** Sets a terminal data element of the kernel. */
	public abstract void setData(int tag, byte[] value);

	/** Sets a proprietary terminal data element of the kernel. */
	public abstract void writeNlTagData(int tag, byte[] value, int len);

	@Override
	public void startEmv(int transType, int emvMode, BigDecimal transAmount, boolean checkCard) {
		// There is no other amount, so the cashback amount is set to null.
		start(transType, transAmount, null, checkCard);
	}

	@Override
	public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean checkCard) {
		start(transType, amount, otherAmount, checkCard);
	}

	@Override
	public void startEmv(int transType, int emvMode, BigDecimal amount, BigDecimal otherAmount, boolean checkCard) {
		start(transType, amount, otherAmount, checkCard);
	}

	@Override
	public void getEmvAID(int encryptFlag, int emvMode, BigDecimal cashbackAmount, BigDecimal dueAmount,
			boolean isWithCheckCard) {
		throw new UnsupportedOperationException("the kernel runs the whole transaction");
	}

	@Override
	public void transferConfirm(boolean confirm) {
		throw new UnsupportedOperationException("the kernel asks for no transfer confirmation");
	}

	/** Hands the issuer's reply to the kernel and tells the listener the end; the data. */
	@Override
	public EmvTransInfo secondIssuance(SecondIssuanceRequest request) {
		try {
			// Failures go to the listener, not the caller; transInfo then stays as the first
			// outcome left it.
			report(processSecondIssuance(currentRequest, request, transInfo));
		} catch (Exception e) {
			getListener().onError(this, e);
		}
		return transInfo;
	}

	@Override
	public void cancelEmv() {
		// A plain cancel ends the transaction without fallback.
		cancelEmv(false);
	}

	/** Stops the transaction before the kernel's next step; allowFallBack ends it as a fallback. */
	@Override
	public void cancelEmv(boolean allowFallBack) {
		// Set before suspending, so that the report of the stopped transaction already sees it.
		fallbackOnCancel = allowFallBack;
		asLevel2Module().suspend(1);
	}

	private void start(int type, BigDecimal amount, BigDecimal otherAmount, final boolean checkCard) {
		final int reader = getReaderType();
		// The kernel takes amounts as minor-unit strings; see minorUnits for the rounding.
		getTransState().setAmount(minorUnits(amount));
		getTransState().setCashbackAmount(minorUnits(otherAmount));
		getTransState().setCardReaderType(reader);
		// Reset on every start, so that a cancel of an earlier transaction cannot turn this one
		// into a fallback.
		fallbackOnCancel = false;
		// A fresh data set for every transaction, so that no tag of the last one carries over into
		// this outcome.
		transInfo = new EmvTransInfo();
		final EmvTransRequest request = new EmvTransRequest(this, emvOper, type, reader);
		// Set before prepare, so that getCurrentRequest already returns this transaction inside
		// the hooks.
		currentRequest = request;
		prepare(request);
		// prepare and beforeEmvStart run on the caller's thread. Only the card check and the
		// kernel run on the new thread, so startEmv returns before any outcome.
		beforeEmvStart(reader == 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (checkCard) {
						// Checked before the kernel starts, on the reader chosen for this
						// transaction.
						notifyCardEvent(request, cardPresent(reader));
					}
					report(processTransfer(request, transInfo));
				} catch (Exception e) {
					// Every failure on this thread, a missing card included, reaches the
					// listener's onError.
					getListener().onError(BaseEmvController.this, e);
				}
			}
		}, "EMV kernel").start();
	}

	private void report(EmvTransInfo info) throws Exception {
		transInfo = info;
		Integer result = info.getExecuteRslt();
		// An online request goes ahead even when a fallback cancel is pending; the cancel flag is
		// read only for the other outcomes.
		if (result != null && result == ONLINE) {
			getListener().onRequestOnline(this, info);
		} else if (fallbackOnCancel && (result == null || result != APPROVED)) {
			// Fallback applies only to a transaction cancelled with fallback that was not
			// approved; an approval still finishes normally.
			getListener().onFallback(info);
		} else {
			// A null result counts as not approved.
			getListener().onEmvFinished(result != null && result == APPROVED, info);
		}
	}

	private boolean cardPresent(int reader) {
		if (reader == 1) {
			return ((RFCardModule) getDevice().getStandardModule(ModuleType.COMMON_RFCARDREADER)).isRfcardExist();
		}
		// Only slot IC1 counts for the contact reader.
		return ((ICCardModule) getDevice().getStandardModule(ModuleType.COMMON_ICCARDREADER)).checkSlotsState()
				.get(ICCardSlot.IC1) == ICCardSlotState.CARD_INSERTED;
	}

	/** The amount in minor units, rounded half up; null for none. */
	private static String minorUnits(BigDecimal amount) {
		// Example: 12.345 becomes 12.35, then 1235, sent as "1235"; 5 becomes "500".
		return amount == null ? null
				: amount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).toBigInteger().toString();
	}
}
