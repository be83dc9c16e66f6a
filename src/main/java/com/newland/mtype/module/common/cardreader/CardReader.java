package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/**
 * The card reader: waits for a card to be swiped, inserted or tapped on the readers asked for.
 */
public interface CardReader extends Module {

	/**
	 * Opens the given readers and waits, without blocking, until a card is seen on one of them or
	 * the time runs out; the listener hears which reader saw the card.
	 *
	 * @param openCardTypes the readers to open
	 * @param showMsg the text the terminal shows while it waits
	 * @param cardRule whether a chip card may be read by its magnetic stripe
	 */
	void openCardReader(OpenCardType[] openCardTypes, long timeout, TimeUnit timeunit, String showMsg,
			CardRule cardRule, DeviceEventListener<OpenCardReaderEvent> listener);

	/** Stops a wait for a card begun by openCardReader; its listener hears a user cancel. */
	void cancelCardRead();
}
