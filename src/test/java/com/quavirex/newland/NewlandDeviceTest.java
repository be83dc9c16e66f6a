/*
 * Drives NewlandDevice through the EmvCallback the app gives it, with a Terminal attached at MAC
 * through TerminalLink answering over Bluetooth. Every callback goes into a queue, and await
 * drains it into seen until an expected call arrives, so each test can assert the exact order of
 * statuses. The tests cover an approved chip purchase with key loading, a host decline, a missing
 * device and a terminal that never answers. They also cover the device manager's connection and
 * modules, and the printer and scanner requests that are refused.
 */
package com.quavirex.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.newland.me.DeviceManager.DeviceConnState;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.EmvCardReader;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import example.TerminalLink;
import standin.terminal.CardsChip;
import standin.terminal.Keys;
import standin.terminal.Terminal;

/**
 * NewlandDevice as the app's POS library drives it, with the terminal stand-in at the far end of
 * the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public class NewlandDeviceTest {
	private static final String MAC = "00:11:22:33:44:55", PAN = "6222021234567890123";
	private static final String MAIN_KEY = "1F2E3D4C5B6A79880817263544536271", PIN_KEY = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	private static final byte[] TRANSPORT_KEY = new byte[16], OLD_PIN_KEY = ISOUtils.hex2byte("0123456789ABCDEFFEDCBA9876543210");
	/**
	 * The statuses from connecting up to the online request; the failure test compares only its
	 * first three.
	 */
	private static final List<String> UP_TO_ONLINE = Arrays.asList("PROCESSING Connecting to C-ME30S",
			"PROCESSING Initializing...", "PROCESSING Establishing connection...", "PROCESSING Connection established",
			"PROCESSING Starting card transaction...", "INSERT_CARD Insert Card", "PROCESSING Please wait",
			"AWAITING_ONLINE_RESPONSE Authorizing");

	/** The callbacks in order: a status as "STATE message", or the card to authorize. */
	private final BlockingQueue<Object> calls = new LinkedBlockingQueue<Object>();
	/**
	 * Every call that await took off the queue, in arrival order, so the approval test can compare
	 * the whole sequence.
	 */
	private final List<Object> seen = new ArrayList<Object>();
	private final EmvCardReader.EmvCallback callback = new EmvCardReader.EmvCallback() {
		@Override
		public void onRequestOnlineProcessing(EmvCard emvCard) {
			calls.add(emvCard);
		}

		@Override
		public void onNotifyEmvStatus(EmvCardReader.Status status) {
			// Statuses become "STATE message" strings so they compare by equals against the
			// literals the tests await.
			calls.add(status.getState() + " " + status.getMessage());
		}
	};
	private Activity activity;
	private BluetoothDevice bluetoothDevice;

	@Before
	public void start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(bluetoothDevice).setName("C-ME30S");
	}

	/** The callbacks up to the one given (a status or the card's class); it is returned. */
	private Object await(Object last) throws InterruptedException {
		Object o;
		do {
			// Each callback gets 20 seconds; a null poll fails the test and lists what had arrived
			// so far.
			o = calls.poll(20, TimeUnit.SECONDS);
			assertNotNull("no callback after " + seen, o);
			seen.add(o);
		} while (!o.equals(last) && !(o instanceof EmvCard && last == EmvCard.class));
		return o;
	}

	/** A terminal with a chip card inserted, its AID, a transport key and a PIN key, and 1234 typed. */
	private Terminal terminalWithCard() throws Exception {
		Terminal terminal = TerminalLink.attach(new Terminal(), MAC);
		terminal.emv.addAid("9F0605A000000333");
		terminal.cards.insert(new CardsChip(PAN, "301231", "TEST/CARD", 1, "A0000003330101"));
		terminal.keys.putKey(Keys.MAIN, 1, TRANSPORT_KEY);
		terminal.keys.putKey(Keys.PIN, 1, OLD_PIN_KEY);
		// The PIN is typed ahead of time, so the terminal has it ready when the device asks for
		// PIN entry.
		terminal.enter("1234");
		return terminal;
	}

	@Test
	public void chipCardApprovedAndKeysLoaded() throws Exception {
		Terminal terminal = terminalWithCard();
		// The two hex keys given here are the ones the test later expects to find in the
		// terminal's main and PIN slots.
		NewlandDevice device = new NewlandDevice(activity, MAIN_KEY, PIN_KEY);
		device.beginEMVTransaction(bluetoothDevice, 1250, 0, EmvTransactionType.PURCHASE, callback);
		EmvCard card = (EmvCard) await(EmvCard.class);
		assertEquals("TEST/CARD", card.getCardholderName());
		// The expiry 301231 appears as 3012 after the D separator.
		assertEquals(PAN + "D301220100000", card.getTrack2());
		// 9F26 must hold 8 bytes (16 hex digits), 9F27 must be 80, and 9F02 must carry the amount
		// 1250 as 000000001250.
		assertTrue(card.getIccData(), card.getIccData().matches("9F2608\\w{16}9F270180.*9F0206000000001250.*"));
		// The PIN block is decrypted with OLD_PIN_KEY, because the PIN was entered while the
		// terminal still held the old PIN key.
		assertArrayEquals(Keys.pinBlock("1234", PAN), Keys.ecb(OLD_PIN_KEY, card.getPinInfo().getPinBlock(), false));
		// the host answers once the keys given to the device are in the terminal
		for (int i = 0; i < 200 && !Arrays.equals(ISOUtils.hex2byte(PIN_KEY), terminal.keys.key(Keys.PIN, 1)); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(ISOUtils.hex2byte(MAIN_KEY), terminal.keys.key(Keys.MAIN, 1));
		assertArrayEquals(ISOUtils.hex2byte(PIN_KEY), terminal.keys.key(Keys.PIN, 1));
		// Answer code "00" is the approval that leads to the APPROVED status.
		device.executeEmvOnlineResponse("00", "", "", "");
		await("APPROVED Transaction Approved");
		// "Pin Ok" and the card have no fixed place in the order, so they are removed before
		// comparing. Only the Pin Ok status must have been seen.
		assertTrue(seen.remove("INFO Pin Ok"));
		seen.remove(card);
		List<String> expected = new ArrayList<String>(UP_TO_ONLINE);
		expected.add("APPROVED Transaction Approved");
		assertEquals(expected, seen);
	}

	@Test
	public void hostDeclines() throws Exception {
		terminalWithCard();
		NewlandDevice device = new NewlandDevice(activity);
		device.beginEMVTransaction(bluetoothDevice, 1250, 0, EmvTransactionType.PURCHASE, callback);
		await(EmvCard.class);
		device.executeEmvOnlineResponse("05", "", "", "");
		await("DECLINED Transaction Declined");
		// After the decline, no further callback may arrive within one second.
		assertNull("after the end: " + seen, calls.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void noDeviceSelectedFails() throws Exception {
		// No Bluetooth device and no terminal are needed; a null device must fail at once with a
		// FAILED status.
		new NewlandDevice(activity).beginEMVTransaction(null, 1250, 0, EmvTransactionType.PURCHASE, callback);
		assertEquals("FAILED No device selected", await("FAILED No device selected"));
	}

	@Test
	public void terminalThatDoesNotAnswerFails() throws Exception {
		// No terminal is attached, so nothing answers. Only the connection statuses come before
		// the timeout failure.
		new NewlandDevice(activity).beginEMVTransaction(bluetoothDevice, 1250, 0, EmvTransactionType.PURCHASE, callback);
		await("FAILED Device connection timed out. Are you sure the newlandDevice is on?");
		assertEquals(UP_TO_ONLINE.subList(0, 3), seen.subList(0, 3));
	}

	@Test
	public void managerConnectsShowsAndGivesModules() throws Exception {
		Terminal terminal = TerminalLink.attach(new Terminal(), MAC);
		NewlandDeviceManager manager = NewlandDeviceManager.getInstance();
		// The manager is initialized with the driver, Bluetooth parameters for MAC and a listener
		// of its inner class before connect.
		manager.init(new NewlandDevice(activity), NewlandDeviceManager.ME3X_DRIVER, new BlueToothV100ConnParams(MAC),
				manager.new MyDeviceEventListener());
		manager.connect();
		assertSame(DeviceConnState.CONNECTED, manager.getDeviceConnState());
		for (Object module : Arrays.asList(manager.getLCDModule(), manager.getEmvModule(), manager.getPinInputModule(),
				manager.getPrinterModule(), manager.getCardReaderModule(), manager.getKeyboardModule(),
				manager.getSwiperModule(), manager.getICCardModule(), manager.getQPBOCModule(), manager.getRFCardModule(),
				manager.getBuzzerModule())) {
			assertNotNull(module);
		}
		manager.showMessage("Pin Ok", 3);
		assertEquals("Pin Ok", terminal.getDisplayText());
		// Error code 1004 maps to the text "Pin input failed".
		assertEquals("Pin input failed", NewlandDeviceManager.getAppExCodeErrorString(1004));
		manager.disconnect();
		// DISCONNCECTED is written as the enum constant spells it.
		assertSame(DeviceConnState.DISCONNCECTED, manager.getDeviceConnState());
	}

	@Test
	public void printerAndScannerAreRefused() throws Exception {
		NewlandDevice device = new NewlandDevice(activity);
		BlockingQueue<PrinterState> printed = new LinkedBlockingQueue<PrinterState>();
		// An empty print job still reports through the callback, which fills the queue read with a
		// 5-second wait.
		device.print(Collections.emptyList(), printed::add);
		assertSame(PrinterState.NO_PRINTER_FOUND, printed.poll(5, TimeUnit.SECONDS));
		assertSame(PrinterState.NO_PRINTER_FOUND, device.getPrinterStatus());
		assertEquals(Arrays.asList("Newland", "C-ME30S"), device.allowedDevices());
		try {
			device.startScan(false, false, null);
			// fail() throws an AssertionError, which the RuntimeException catch does not take, so
			// a startScan that returns normally fails the test.
			fail();
		} catch (RuntimeException e) {
			assertEquals("Feature not supported", e.getMessage());
		}
	}
}
