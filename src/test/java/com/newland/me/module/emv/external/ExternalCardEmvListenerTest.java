/*
 * Runs a level-3 transaction whose card sits on the external pin pad's contactless reader. The
 * reader module is set up for the pad and its port, and a type A card is presented. The EMV
 * module's external controller is built with an ExternalCardEmvListener subclass that records each
 * power-on and each APDU before handing it to the base class. The kernel calls these hooks to
 * reach the card, and the test checks the order of the recorded events.
 */
package com.newland.me.module.emv.external;

import static org.junit.Assert.assertEquals;

import com.newland.me.module.emv.impl.ContextHelper;
import com.newland.me.module.pinpad.PinPadTestBase;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.level3.EmvLevel3ControllerListener;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.terminal.CardsContactless;

/** A level-3 transaction on the POS's own kernel with the card on the external pin pad's reader. */
public class ExternalCardEmvListenerTest extends PinPadTestBase {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * The kernel powers the pad's card on through the listener; the pad's APDU command and its
	 * power-off are hidden in the first commit (blank literals), so the first APDU fails and the
	 * power-off gets no answer: the transaction ends on that error.
	 */
	@Test
	public void padsContactlessCardIsPoweredOnForTheKernel() throws Exception {
		// The reader is the device's ex-module named "RFCARD".
		ExternalRFCard reader = (ExternalRFCard) device.getExModule("RFCARD");
		reader.setPinpadType(ExternalPinpadType.SP10, 3);
		// 115200 baud, eight data bits, no parity and one stop bit.
		reader.pinPadPortInit(BaudrateType.BPS115200, DataBitType.DATA_BIT_8, OddEvenCheckType.NO_CHECK,
				StopBitType.STOP_BIT_ONE);
		pad.presentCard(new CardsContactless(CardsContactless.TYPE_A, ISOUtils.hex2byte("A1B2C3D4"),
				ISOUtils.hex2byte("0578800270")));
		EmvModule emv = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
		EmvTransController controller = emv.getEmvExtController(30,
				new ExternalCardEmvListener(listener, ContextHelper.getInstance(), app, reader) {
					@Override
					public boolean onRequestPowerOn(int cardType) {
						// Calls the base class first, so the recorded result is the real outcome
						// of the power-on.
						boolean on = super.onRequestPowerOn(cardType);
						events.add("power on " + cardType + " " + on);
						return on;
					}

					@Override
					public void onRequestIccComm(EmvTransController c, int cardType, byte[] apdu) {
						events.add("apdu " + ISOUtils.hexString(apdu));
						// Records the APDU before the base class sends it, so it shows up even
						// when the exchange fails.
						super.onRequestIccComm(c, cardType, apdu);
					}
				});
		controller.startEmv(new BigDecimal("1.00"), null, false);
		// The recorded card type is 1, and the power-on succeeded.
		assertEquals("power on 1 true", events.poll(20, TimeUnit.SECONDS));
		assertEquals("apdu 00A404000E325041592E5359532E444446303100", events.poll(20, TimeUnit.SECONDS));
		// "finished false" follows the single APDU directly, so neither a PIN entry nor an online
		// request happened.
		assertEquals("finished false", events.poll(20, TimeUnit.SECONDS));
	}

	/**
	 * Records only the three callbacks the test checks; it does not answer the PIN or online
	 * requests.
	 */
	private final EmvLevel3ControllerListener listener = new EmvLevel3ControllerListener() {
		public void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) {
			events.add("pin");
		}

		public void onRequestOnline(EmvTransController controller, EmvTransInfo info) {
			events.add("online");
		}

		public void onEmvFinished(boolean isSuccess, EmvTransInfo info) {
			events.add("finished " + isSuccess);
		}
	};
}
