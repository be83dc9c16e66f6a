/*
 * Scans with the handheld driver, which is chosen by device model. With a barcode presented before
 * the scan, the scan yields the barcode and then "finish". With nothing presented, it reports
 * "finish" only after the whole scan time has passed on the main looper's clock.
 */
package com.newland.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.nlscan.android.scan.ScanManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.TimeUnit;

public class MT90DriverTest extends ChipTestBase {

	@Test
	public void handheldScansTheBarcodeBeforeIt() throws Exception {
		// Sets the reported model before connecting.
		ShadowBuild.setModel("NLS-MT90");
		BarcodeScanner scanner = scanner(connect("com.newland.me.MT90Driver"));
		scanner.initScanner(RuntimeEnvironment.getApplication());
		// The barcode is presented before startScan is called.
		ScanManager.present(RuntimeEnvironment.getApplication(), "6901234567892");
		scanner.startScan(5, TimeUnit.SECONDS, listener);
		// Runs the queued main-looper tasks that deliver the scan results.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6901234567892", scans.poll(5, TimeUnit.SECONDS));
		assertEquals("finish", scans.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void handheldScanWithNothingBeforeItFinishesWhenItsTimeRunsOut() throws Exception {
		ShadowBuild.setModel("NLS-MT90");
		BarcodeScanner scanner = scanner(connect("com.newland.me.MT90Driver"));
		scanner.initScanner(RuntimeEnvironment.getApplication());
		scanner.startScan(3, TimeUnit.SECONDS, listener);
		// Advances the main looper's clock by 2 of the 3 seconds. Nothing is reported yet, and
		// poll without a timeout returns null at once.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertNull(scans.poll());
		// The last second reaches the 3-second limit, which is reported as "finish" rather than
		// "timeout".
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("finish", scans.poll());
	}
}
