package com.newland.mtype.event;

/**
 * The end of a process on the device: it succeeded, failed with an exception, or the user
 * cancelled it. Subclasses follow one convention: the no-argument constructor means a user cancel,
 * the one taking an exception a failure, the others a success.
 */
public abstract class AbstractProcessDeviceEvent implements DeviceEvent {

	protected enum ProcessState {
		SUCCESS, FAILED, USER_CANCELED
	}

	private final ProcessState state;
	private final Throwable exception;

	/**
	 * Lets a subclass choose any state, as ConnectionCloseEvent does for a success with no
	 * exception.
	 */
	protected AbstractProcessDeviceEvent(ProcessState state, Throwable exception) {
		this.state = state;
		this.exception = exception;
	}

	/** A user cancel. */
	protected AbstractProcessDeviceEvent() {
		// With no exception, getException is null for both a cancel and a success.
		this(ProcessState.USER_CANCELED, null);
	}

	/** A failure. */
	protected AbstractProcessDeviceEvent(Throwable exception) {
		this(ProcessState.FAILED, exception);
	}

	public boolean isSuccess() {
		return state == ProcessState.SUCCESS;
	}

	public boolean isFailed() {
		return state == ProcessState.FAILED;
	}

	public boolean isUserCanceled() {
		return state == ProcessState.USER_CANCELED;
	}

	public Throwable getException() {
		return exception;
	}
}
