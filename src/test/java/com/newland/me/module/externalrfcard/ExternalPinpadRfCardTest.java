/*
 * Drives the pin pad's contactless reader through the RFCARD ex-module. The tests set the pad
 * type, open its port, and power a card on the reader, with and without a card present. They also
 * run the MIFARE block jobs: authenticate, write, read, and value increment and decrement. The
 * pad's card is presented or removed between calls, and refused wraps each call the pad must turn
 * down.
 */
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
import com.newland.mtype.module.common.rfcard.RFKeyMode;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import standin.terminal.CardsContactless;

/** The pin pad's contactless reader through the RFCARD ex-module. */
public class ExternalPinpadRfCardTest extends PinPadTestBase {
	private static final byte[] SERIAL = ISOUtils.hex2byte("A1B2C3D4");
	private static final byte[] KEY_A = ISOUtils.hex2byte("A0A1A2A3A4A5");

	@Test
	public void cardHeldOnThePadsReaderPowersOn() {
		// Built directly here, while the second test takes the same ex-module from the device by
		// name.
		ExternalPinpadRfCard module = new ExternalPinpadRfCard(device, app);
		assertEquals("RFCARD", module.getExModuleType());
		ExternalRFCard reader = module;
		reader.setPinpadType(ExternalPinpadType.SP10, 3);
		assertTrue(reader.pinPadPortInit(BaudrateType.BPS115200, DataBitType.DATA_BIT_8, OddEvenCheckType.NO_CHECK,
				StopBitType.STOP_BIT_ONE));
		pad.presentCard(new CardsContactless(CardsContactless.TYPE_A, SERIAL, ISOUtils.hex2byte("0578800270")));
		// This power-on overload only reports success as a boolean.
		assertTrue(reader.powerOn(new byte[] { 0, 5 }));
		assertEquals("A1B2C3D4", ISOUtils.hexString(
				reader.powerOn(new RFCardType[] { RFCardType.ACARD }, new byte[] { 0, 5 }).getCardSerialNo()));
		pad.removeCard();
		// With no card, the typed power-on returns null, while the untyped one below throws.
		assertNull(reader.powerOn(new RFCardType[] { RFCardType.ACARD }, new byte[] { 0, 0 }));
		try {
			reader.powerOn(new byte[] { 0, 0 });
			fail("no card on the reader");
		} catch (DeviceInvokeException expected) {
		}
	}

	@Test
	public void mifareBlocksOfThePadsCardAreWrittenReadAndCounted() {
		ExternalRFCard reader = (ExternalRFCard) device.getExModule("RFCARD");
		reader.setPinpadType(ExternalPinpadType.SP10, 3);
		reader.pinPadPortInit(BaudrateType.BPS115200, DataBitType.DATA_BIT_8, OddEvenCheckType.NO_CHECK,
				StopBitType.STOP_BIT_ONE);
		pad.presentCard(new CardsContactless(CardsContactless.MIFARE, SERIAL, ISOUtils.hex2byte("0400"))
				.keys(1, KEY_A, KEY_A).value(6, 100));
		assertEquals(RFCardType.M1CARD.getCode(),
				(int) reader.powerOn(new RFCardType[] { RFCardType.M1CARD }, new byte[] { 0, 5 }).getQpCardType());
		// Reading before any authentication is refused.
		refused(() -> reader.readDataBlock(4));
		reader.storeKey(RFKeyMode.KEYA_0X60, 2, KEY_A);
		reader.loadKey(RFKeyMode.KEYA_0X60, 2);
		// Stores KEY_A under index 2 and loads that index, then authenticates block 4 with the
		// card's serial.
		reader.authenticateByLoadedKey(RFKeyMode.KEYA_0X60, SERIAL, 4);
		byte[] data = ISOUtils.hex2byte("00112233445566778899AABBCCDDEEFF");
		reader.writeDataBlock(4, data);
		assertEquals(ISOUtils.hexString(data), ISOUtils.hexString(reader.readDataBlock(4)));
		// Adds 20, given as four little-endian bytes, to the value 100.
		reader.incrementOperation(6, new byte[] { 20, 0, 0, 0 });
		// A value block holds the value, its bitwise inverse and the value again, then the block
		// address and its inverse. Here 120 is 78000000, its inverse is 87FFFFFF, and block 6
		// gives 06F906F9.
		assertEquals("7800000087FFFFFF7800000006F906F9", ISOUtils.hexString(reader.readDataBlock(6)));
		// Taking 121 from 120 would go below zero, so the pad refuses it.
		refused(() -> reader.decrementOperation(6, new byte[] { 121, 0, 0, 0 }));
		// the card's serial number, the block, then a key that is not the sector's
		refused(() -> reader.authenticateByExtendKey(RFKeyMode.KEYA_0X60, SERIAL, 8, ISOUtils.hex2byte("FFFFFFFFFFF0")));
		// After the failed authentication, block 4 is refused again even though it was
		// authenticated before.
		refused(() -> reader.readDataBlock(4));
	}

	private static void refused(Runnable op) {
		// Only DeviceInvokeException is caught; if the call succeeds, the AssertionError from fail
		// passes through.
		try {
			op.run();
			fail("the pad should refuse it");
		} catch (DeviceInvokeException expected) {
		}
	}
}
