package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;

/**
 * What the terminal saw when it opened its card readers: the reader that saw the card and, for a
 * swipe or a contactless card, how the read went.
 */
public class OpenCardReaderResult {
	/**
	 * Kept as passed, not copied, so the getter returns this same array and any change to it shows
	 * to every holder.
	 */
	private final ModuleType[] openedCardReaders;
	private final CardResultType cardResultType;

	/**
	 * Nothing here checks the arguments; either may be null.
	 */
	public OpenCardReaderResult(ModuleType[] openedCardReaders, CardResultType cardResultType) {
		this.openedCardReaders = openedCardReaders;
		this.cardResultType = cardResultType;
	}

	/** The readers that saw a card: COMMON_SWIPER, COMMON_ICCARD or COMMON_RFCARD. */
	public ModuleType[] getOpenedCardReaders() {
		return openedCardReaders;
	}

	/** How the swipe or contactless read went; null for a chip card. */
	public CardResultType getCardResultType() {
		return cardResultType;
	}
}
