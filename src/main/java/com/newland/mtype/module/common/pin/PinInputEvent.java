package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * The outcome of a PIN entry: the encrypted PIN block (and the KSN for DUKPT keys), a failure, or
 * a user cancel. During an asynchronous entry the listener also gets key notices, built with a
 * {@link NotifyStep}; they count as successful events without a PIN block.
 */
public class PinInputEvent extends AbstractProcessDeviceEvent {

	/** A key notice during entry. */
	public enum NotifyStep {
		/** a digit was entered */
		ENTER,
		/** a digit was erased */
		BACKSPACE
	}

	private final byte[] encrypPin;
	private final int inputLen;
	private final byte[] ksn;
	private final NotifyStep notifyStep;

	/** A user cancel. */
	public PinInputEvent() {
		// Cancel and failure leave the PIN, KSN and notice null and the length 0.
		super();
		this.encrypPin = null;
		this.inputLen = 0;
		this.ksn = null;
		this.notifyStep = null;
	}

	/** A failure. */
	public PinInputEvent(Throwable exception) {
		super(exception);
		this.encrypPin = null;
		this.inputLen = 0;
		this.ksn = null;
		this.notifyStep = null;
	}

	/** A key notice. */
	public PinInputEvent(NotifyStep notifyStep) {
		// A notice reports success too, so a listener must check getNotifyStep before reading a
		// PIN block, which is null here.
		super(ProcessState.SUCCESS, null);
		this.encrypPin = null;
		this.inputLen = 0;
		this.ksn = null;
		this.notifyStep = notifyStep;
	}

	/** A PIN entered: its encrypted block, the number of digits typed and the KSN (DUKPT). */
	public PinInputEvent(byte[] encrypPin, int inputLen, byte[] ksn) {
		// The final outcome: notifyStep stays null, which is how it differs from a notice.
		super(ProcessState.SUCCESS, null);
		this.encrypPin = encrypPin;
		this.inputLen = inputLen;
		this.ksn = ksn;
		this.notifyStep = null;
	}

	/** The same as {@link #PinInputEvent(byte[], int, byte[])}, arguments in the other order. */
	public PinInputEvent(int inputLen, byte[] encrypPin, byte[] ksn) {
		// Delegates so both argument orders build the same event.
		this(encrypPin, inputLen, ksn);
	}

	/** The encrypted PIN block. */
	public byte[] getEncrypPin() {
		return encrypPin;
	}

	/** The number of PIN digits typed. */
	public int getInputLen() {
		return inputLen;
	}

	public byte[] getKsn() {
		return ksn;
	}

	/** The key notice this event carries, or null for the final outcome. */
	public NotifyStep getNotifyStep() {
		return notifyStep;
	}
}
