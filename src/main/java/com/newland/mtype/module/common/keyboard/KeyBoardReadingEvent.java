package com.newland.mtype.module.common.keyboard;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * The end of an input on the keys: the value typed, a failure (with the value typed so far, or
 * with an exception), or a cancel.
 *
 * @param <T> the kind of value typed
 */
public class KeyBoardReadingEvent<T> extends AbstractProcessDeviceEvent {
	private final T value;

	/** The input was cancelled. */
	public KeyBoardReadingEvent() {
		// Both value and exception stay null, so getValue alone cannot tell a cancel from an
		// exception.
		value = null;
	}

	/** The input failed with the exception. */
	public KeyBoardReadingEvent(Throwable exception) {
		super(exception);
		value = null;
	}

	/** The input ended: with success when ok, else as a failure; value is what was typed. */
	public KeyBoardReadingEvent(boolean ok, T value) {
		// A failed input still keeps what was typed. The null means no exception, unlike the
		// Throwable constructor.
		super(ok ? ProcessState.SUCCESS : ProcessState.FAILED, null);
		this.value = value;
	}

	/** What the user typed; null after a cancel or an exception. */
	public T getValue() {
		return value;
	}
}
