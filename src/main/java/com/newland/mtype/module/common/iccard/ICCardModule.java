package com.newland.mtype.module.common.iccard;

import com.newland.mtype.Module;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The chip card reader: slot states, power on and off, and APDU exchange with the card.
 */
public interface ICCardModule extends Module {

	/** Tells the terminal which kind of card is in the slot. */
	void setICCardType(ICCardSlot slot, ICCardType type);

	/** The state of every slot. */
	Map<ICCardSlot, ICCardSlotState> checkSlotsState();

	/** Powers the card on; returns its answer to reset (ATR). */
	byte[] powerOn(ICCardSlot slot, ICCardType type);

	/** Powers the card off. */
	void powerOff(ICCardSlot slot, ICCardType type);

	/** Sends an APDU to the card and returns its answer (data and status word). */
	byte[] call(ICCardSlot slot, ICCardType type, byte[] apdu, long timeout, TimeUnit timeUnit);
}
