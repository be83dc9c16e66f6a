package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * The end of a wait for a card: a card was seen (with the {@link OpenCardReaderResult}), the wait
 * failed or timed out, or it was cancelled.
 */
public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {
	private final OpenCardReaderResult result;

	/** The wait was cancelled. */
	public OpenCardReaderEvent() {
		// The implicit super() makes this a user cancel; result stays null, so both getters return
		// null.
		result = null;
	}

	/** The wait failed. */
	public OpenCardReaderEvent(Throwable exception) {
		super(exception);
		result = null;
	}

	/** A card was seen. */
	public OpenCardReaderEvent(OpenCardReaderResult result) {
		// A null result still counts as a success, yet both getters then return null.
		super(ProcessState.SUCCESS, null);
		this.result = result;
	}

	/** How the swipe or contactless read went; null for a chip card or when no card was seen. */
	public CardResultType getCardResultType() {
		return result == null ? null : result.getCardResultType();
	}

	/** The readers that saw a card; null when no card was seen. */
	public ModuleType[] getOpenedCardReaders() {
		return result == null ? null : result.getOpenedCardReaders();
	}
}
