package com.newland.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The base of a card reader module that takes its device as a {@link DeviceTransport}: a wait
 * for a card on readers named as {@link OpenCardType} goes to the module's own wait by
 * {@link ModuleType}.
 */
public abstract class BaseCardReaderModule extends AbstractDeviceModule implements K21CardReader {

	protected BaseCardReaderModule(DeviceTransport deviceTransport) {
		super(deviceTransport);
	}

	/** Waits for a card without blocking; under UN_ALLOW_LOWER the swipe of a chip card is refused. */
	@Override
	public void openCardReader(OpenCardType[] openCardTypes, long timeout, TimeUnit timeunit, String showMsg,
			CardRule cardRule, DeviceEventListener<OpenCardReaderEvent> listener) {
		// Null entries are skipped, so the list can be shorter than the array. An all-null or
		// empty array gives no types, and a null array throws in the loop.
		List<ModuleType> types = new ArrayList<ModuleType>();
		for (OpenCardType openCardType : openCardTypes) {
			if (openCardType != null) {
				types.add(openCardType.getModuleType());
			}
		}
		// Any rule other than UN_ALLOW_LOWER, null included, passes false here.
		openCardReader(showMsg, types.toArray(new ModuleType[types.size()]), null, false,
				cardRule == CardRule.UN_ALLOW_LOWER, timeout, timeunit, listener);
	}
}
