package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.util.concurrent.TimeUnit;

/**
 * The card reader with the terminal's full set of options: the readers are named by their
 * {@link ModuleType}, the text shown and the checks of a swipe are given one by one.
 */
public interface K21CardReader extends CardReader {

	/** The readers this card reader can open. */
	ModuleType[] getSupportCardReaderModule();

	/** Closes the readers. */
	void closeCardReader();

	/** The readers that saw the card of the last wait; null before one was seen. */
	ModuleType[] getLastReaderTypes();

	/** Sets the reader the following steps read the card on. */
	void setCurrReaderTypes(ModuleType moduleType);

	/**
	 * Opens the readers and waits for a card; null when none was seen in the time.
	 *
	 * @param description the text the terminal shows while it waits
	 * @param isRechecking true to refuse the swipe of a chip card
	 */
	OpenCardReaderResult openCardReader(String description, ModuleType[] supportModules,
			RFCardType[] supportRFCardTypes, boolean isCheckCover, boolean isRechecking, long timeout,
			TimeUnit timeunit);

	/** Opens the readers and waits for a card without blocking. */
	void openCardReader(String description, ModuleType[] supportModules, RFCardType[] supportRFCardTypes,
			boolean isCheckCover, boolean isRechecking, long timeout, TimeUnit timeunit,
			DeviceEventListener<OpenCardReaderEvent> listener);

	/** Opens the readers and waits for a card without blocking. */
	void openCardReader(String description, ModuleType[] supportModules, boolean isCheckCover,
			boolean isRechecking, long timeout, TimeUnit timeunit,
			DeviceEventListener<K21CardReaderEvent> listener);

	/** Opens the readers and waits for a card; a swipe counts only when it has the given tracks. */
	void openCardReaderAndCheckTrackData(String description, ModuleType[] supportModules, boolean isCheckCover,
			SwiperReadModel[] checkTrackdataItems, long timeout, TimeUnit timeunit,
			DeviceEventListener<K21CardReaderEvent> listener);

	/** Opens the readers and waits for a card without blocking, showing no text. */
	void openCardReader(ModuleType[] moduleTypes, boolean reCheckICMode, long timeout, TimeUnit timeUnit,
			DeviceEventListener<K21CardReaderEvent> deviceEventListener, SearchCardRule searchCardRule);
}
