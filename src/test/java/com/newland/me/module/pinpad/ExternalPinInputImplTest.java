package com.newland.me.module.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinInput;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.EncryptAlgorithm;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.KeyManageType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.StopBitType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.pinpad.SerialLine;

/** The external pin pad's jobs through the device's EXTERNAL_PININPUT module, over UART3 to the pad stand-in. */
public class ExternalPinInputImplTest extends PinPadTestBase {
	private static final String PAN = "6228480402564890018";
	private ExternalPinInput pinpad;
	/**
	 * Receives every PinInputEvent delivered to the listener made in startPinInput; it is
	 * unbounded, so add never blocks the reporting thread.
	 */
	private final BlockingQueue<PinInputEvent> events = new LinkedBlockingQueue<PinInputEvent>();

	@Before
	public void openPort() {
		pinpad = (ExternalPinInput) device.getStandardModule(ModuleType.EXTERNAL_PININPUT);
		pinpad.setPinpadType(ExternalPinpadType.SP100_OVERSEAS, 3);
		assertTrue(pinpad.pinPadPortInit(BaudrateType.BPS115200, DataBitType.DATA_BIT_8, OddEvenCheckType.NO_CHECK,
				StopBitType.STOP_BIT_ONE));
		assertEquals(115200, SerialLine.uart3().getBaudRate());
		assertEquals("8N1NN", SerialLine.uart3().getFormat());
	}

	@Test
	public void pinTypedOnThePadComesBackAsItsEncryptedPinBlock() throws Exception {
		pad.setKey("PIN:1", ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210"));
		startPinInput(30);
		pad.enter("1234");
		// poll returns null if no event arrives within 10 seconds, so a missing answer shows up as
		// a NullPointerException on the next line rather than a hang.
		PinInputEvent e = events.poll(10, TimeUnit.SECONDS);
		assertTrue(e.isSuccess());
		// The expected block is fixed for the key set above, the PAN and the digits 1234.
		assertEquals("2D8117419EAB0772", ISOUtils.hexString(e.getEncrypPin()));
	}

	@Test
	public void pinEntryEndsOnTheCancelKeyOnACancelAndOnThePadsTimeout() throws Exception {
		pad.setKey("PIN:1", ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210"));
		startPinInput(30);
		// Pressing the pad's cancel key must end the input as a user cancel.
		pad.pressCancel();
		assertTrue(events.poll(10, TimeUnit.SECONDS).isUserCanceled());

		startPinInput(30);
		// The pause lets the started input reach the pad before cancelPinInput is sent from the
		// test thread.
		Thread.sleep(300);
		pinpad.cancelPinInput();
		assertTrue(events.poll(10, TimeUnit.SECONDS).isUserCanceled());

		// With a one-second limit and no key pressed, the event must be a failure that carries a
		// ProcessTimeoutException.
		startPinInput(1);
		PinInputEvent e = events.poll(10, TimeUnit.SECONDS);
		assertTrue(e.isFailed() && e.getException() instanceof ProcessTimeoutException);
	}

	@Test
	public void macIsComputedWithTheMacKeyOnThePad() {
		pad.setKey("MAC:2", ISOUtils.hex2byte("00112233445566778899AABBCCDDEEFF"));
		// This overload takes the key management type and returns a result object; the overload
		// used below returns the MAC bytes directly.
		byte[] mac = pinpad.calcMac(MacAlgorithm.MAC_X919, KeyManageType.MKSK, new WorkingKey(2),
				"0123456789012345678".getBytes(), 1).getMac();
		assertEquals("FA493625F38E64E3", ISOUtils.hexString(mac));
		// data over 1024 bytes goes to the pad in parts
		byte[] longData = new byte[2500];
		Arrays.fill(longData, (byte) 0x5A);
		assertEquals("14E75004E075258B", ISOUtils.hexString(pinpad.calcMac(MacAlgorithm.MAC_X919, new WorkingKey(2), longData, 1)));
		try {
			pinpad.calcMac(MacAlgorithm.MAC_X919, KeyManageType.MKSK, new WorkingKey(5), new byte[8], 1);
			fail("no MAC key at index 5");
		} catch (DeviceRTException expected) {
		}
	}

	@Test
	public void dataIsEncryptedAndDecryptedWithTheDataKey() {
		pad.setKey("DATA:3", ISOUtils.hex2byte("FEDCBA98765432100123456789ABCDEF"));
		EncryptAlgorithm ecb = new EncryptAlgorithm(EncryptAlgorithm.KeyMode.ECB, EncryptAlgorithm.ManufacturerAlgorithm.STANDARD);
		// Here 16 bytes of plain text give 16 bytes of cipher.
		byte[] cipher = pinpad.encrypt(ecb, new WorkingKey(3), "ABCDEFGH12345678".getBytes(), null, 0);
		assertEquals("A93CF1AF348DA2A4AEC3BA183FC442B6", ISOUtils.hexString(cipher));
		// Decrypting with the same key and mode must return the original text.
		assertEquals("ABCDEFGH12345678", new String(pinpad.decrypt(ecb, new WorkingKey(3), cipher, null, 0)));
	}

	@Test
	public void mainAndWorkingKeysLoadIntoThePad() {
		// This test switches the pad type to SP10 before loading keys, replacing the type set in
		// openPort.
		pinpad.setPinpadType(ExternalPinpadType.SP10, 3);
		pinpad.loadMainKey(KekUsingType.PLAIN_KEY, 1, ISOUtils.hex2byte("404142434445464748494A4B4C4D4E4F"), null, 0);
		assertEquals("8BAF47", ISOUtils.hexString(pad.checkValue("MAIN:1")));
		pinpad.loadWorkingKey(WorkingKeyType.MAC, 1, 1, ISOUtils.hex2byte("6260E7C6A3E3376E21B427EF79471763"),
				ISOUtils.hex2byte("FB0975"));
		assertEquals("FB0975", ISOUtils.hexString(pad.checkValue("WK:1:1")));
		try {
			// A main key of only 5 bytes must be refused with DeviceRTException.
			pinpad.loadMainKey(KekUsingType.PLAIN_KEY, 2, new byte[5], null, 0);
			fail("a 5-byte main key");
		} catch (DeviceRTException expected) {
		}
	}

	@Test
	public void messagesShowOnThePadsScreenUntilCleared() {
		assertTrue(pinpad.showMessage(Arrays.asList("PAY".getBytes(), "12.00".getBytes())));
		assertEquals("PAY\n12.00", pad.getDisplayText());
		assertTrue(pinpad.clearScreen());
		assertEquals("", pad.getDisplayText());
	}

	private void startPinInput(final int seconds) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				pinpad.startExternalPinInput(KeyManageType.MKSK, 0, 1, PAN, seconds, new DeviceEventListener<PinInputEvent>() {
					@Override
					public void onEvent(PinInputEvent event, Handler handler) {
						events.add(event);
					}

					@Override
					public Handler getUIHandler() {
						return null;
					}
				}, null);
			}
		}).start();
	}
}
