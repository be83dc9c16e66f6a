/*
 * Tests the driver named by K21 against the base class's simulated terminal and chip, checking
 * that device info, key sound, main key loading, printing and barcode scanning reach them. Each
 * test connects, fetches a standard module by type and compares what it returns with what the
 * simulated terminal or chip recorded. Two helpers build patterned key bytes and compute the
 * triple-DES values that the main key test needs.
 */
package com.newland.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.newland.scan.ScanUtil;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.security.K21SecurityModule;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.terminal.Keys;

public class K21DriverTest extends ChipTestBase {
	/**
	 * Fully qualified class name handed to connect, so every test goes through the same driver
	 * lookup.
	 */
	private static final String K21 = "com.newland.me.K21Driver";

	@Test
	public void securityChipTellsWhatThePosIsOnEveryConnection() throws Exception {
		// Only the first and fourth values, the serial number and firmware version, are checked
		// below.
		terminal.setInfo("N910-0001", "app2", "boot3", "fw4", true, true);
		// Two rounds show that the info is still reported on a second, fresh connection.
		for (int i = 0; i < 2; i++) {
			Device device = connect(K21);
			assertTrue(device instanceof NSInSecureDevice);
			K21SecurityModule security = (K21SecurityModule) device.getStandardModule(ModuleType.COMMON_SECURITY);
			assertEquals("N910-0001/fw4", security.getDeviceInfo().getSN() + "/" + security.getDeviceInfo().getFirmwareVer());
			// Destroying the manager makes the next connect build a new device.
			ConnUtils.getDeviceManager().destroy();
		}
	}

	@Test
	public void keySoundAndIm81ConfirmationReachTheChip() throws Exception {
		K21SecurityModule security = (K21SecurityModule) connect(K21).getStandardModule(ModuleType.COMMON_SECURITY);
		security.turnoffKeySound();
		assertFalse(chip.isKeySound());
		security.turnOnKeySound();
		assertTrue(chip.isKeySound());
		security.confirmForIM81();
		assertEquals(1, chip.getIm81Confirmations());
	}

	@Test
	public void pinModuleLoadsAMainKeyOnlyWithItsCheckValue() throws Exception {
		byte[] tlk = bytes(0x01, 16);
		byte[] mk = bytes(0x31, 16);
		PinInput pin = (PinInput) connect(K21).getStandardModule(ModuleType.COMMON_PININPUT);
		// Stores the transport key at index 9, the index the load calls below pass as their last
		// argument.
		terminal.keys.putKey(Keys.MAIN, 9, tlk);
		// The check value is the first 4 bytes of the main key encrypting 8 zero bytes.
		byte[] kcv = Arrays.copyOf(des3(mk, new byte[8]), 4);
		// The main key is passed encrypted under the transport key, and the call must return the
		// same check value.
		assertArrayEquals(kcv, pin.loadMainKeyAndVerify(KekUsingType.MAIN_KEY, 1, des3(tlk, mk), kcv, 9));
		try {
			// A check value made with the transport key instead of the main key must fail with
			// code -103.
			pin.loadMainKeyAndVerify(KekUsingType.MAIN_KEY, 1, des3(tlk, mk), Arrays.copyOf(des3(tlk, new byte[8]), 4), 9);
			fail("loaded with a wrong check value");
		} catch (DeviceRTException e) {
			assertEquals(-103, e.code);
		}
	}

	@Test
	public void printerPrintsOnThePos() throws Exception {
		Printer printer = (Printer) connect(K21).getStandardModule(ModuleType.COMMON_PRINTER);
		// The text must also show up in the terminal's printer output, which the assertion message
		// prints on failure.
		assertEquals(PrinterResult.SUCCESS, printer.print("PAID 12.34\n", 10, TimeUnit.SECONDS));
		assertTrue(terminal.printer.getText().toString(), terminal.printer.getText().toString().contains("PAID 12.34"));
	}

	@Test
	public void posScansTheBarcodeBeforeItsCamera() throws Exception {
		BarcodeScanner scanner = scanner(connect(K21));
		scanner.initScanner(RuntimeEnvironment.getApplication());
		// With the last argument false, the test expects exactly one code and then "finish".
		scanner.startScan(5, TimeUnit.SECONDS, listener, false);
		ScanUtil.present("9787115279460");
		assertEquals("9787115279460", scans.poll(5, TimeUnit.SECONDS));
		assertEquals("finish", scans.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void posKeepsScanningUntilItsTimeRunsOut() throws Exception {
		BarcodeScanner scanner = scanner(connect(K21));
		scanner.initScanner(RuntimeEnvironment.getApplication());
		// With true the scan stays open: two codes arrive, then "finish" once the 2-second window
		// ends, hence the longer 5-second poll.
		scanner.startScan(2, TimeUnit.SECONDS, listener, true);
		ScanUtil.present("9787115279460");
		assertEquals("9787115279460", scans.poll(2, TimeUnit.SECONDS));
		ScanUtil.present("6901234567892");
		assertEquals("6901234567892", scans.poll(2, TimeUnit.SECONDS));
		assertEquals("finish", scans.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Fills n bytes stepping by 0x11 from first, with the cast dropping carries past 0xFF;
	 * bytes(0x31, 16) runs 31 42 53 and ends 1F 30.
	 */
	private static byte[] bytes(int first, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (first + i * 0x11);
		}
		return b;
	}

	/**
	 * Triple-DES ECB without padding, so data must be a multiple of 8 bytes.
	 */
	private static byte[] des3(byte[] key, byte[] data) throws Exception {
		// A 16-byte key K1K2 becomes K1K2K1 by copying its first 8 bytes into positions 16 to 23.
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}
}
