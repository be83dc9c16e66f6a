package com.newland.me.module.externalrfcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.newland.me.module.pinpad.PinPadTestBase;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.externalrfcard.ExternalRFCard;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.rfcard.RFCardType;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

/** The pin pad's contactless reader through the RFCARD ex-module. */
public class ExternalPinpadRfCardTest extends PinPadTestBase {

	@Test
	public void cardHeldOnThePadsReaderPowersOn() {
		ExternalPinpadRfCard module = new ExternalPinpadRfCard(device, app);
		assertEquals("RFCARD", module.getExModuleType());
		ExternalRFCard reader = module;
		reader.setPinpadType(ExternalPinpadType.SP10, 3);
		assertTrue(reader.pinPadPortInit(BaudrateType.BPS115200, DataBitType.DATA_BIT_8, OddEvenCheckType.NO_CHECK,
				StopBitType.STOP_BIT_ONE));
		pad.presentCard(ISOUtils.hex2byte("A1B2C3D4"));
		assertTrue(reader.powerOn(new byte[] { 0, 5 }));
		assertEquals("A1B2C3D4", ISOUtils.hexString(
				reader.powerOn(new RFCardType[] { RFCardType.ACARD }, new byte[] { 0, 5 }).getCardSerialNo()));
		pad.removeCard();
		assertNull(reader.powerOn(new RFCardType[] { RFCardType.ACARD }, new byte[] { 0, 0 }));
		try {
			reader.powerOn(new byte[] { 0, 0 });
			fail("no card on the reader");
		} catch (DeviceInvokeException expected) {
		}
	}
}
