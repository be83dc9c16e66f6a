package com.newland.mtype.module.common.cardreader;

/**
 * {@link OpenCardReaderEvent} under the name the {@link K21CardReader} listeners take.
 */
public class K21CardReaderEvent extends OpenCardReaderEvent {

	/** The wait was cancelled. */
	public K21CardReaderEvent() {
	}

	/** The wait failed. */
	public K21CardReaderEvent(Throwable exception) {
		super(exception);
	}

	/** A card was seen, or the terminal reports how reading it failed. */
	public K21CardReaderEvent(OpenCardReaderResult result) {
		// The event is a success even when the result tells of a failed read; look at
		// getCardResultType.
		super(result);
	}
}
