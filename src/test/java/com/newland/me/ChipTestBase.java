/*
 * Base for tests that connect through the device manager by driver name under Robolectric. Before
 * each test it attaches the terminal to the native chip interface and registers two serial system
 * services. After each test it destroys the device manager, so the next test starts unconnected.
 * Subclasses call connect with a driver class name and take modules from the returned device;
 * scanner callbacks land in the scans queue as strings.
 */
package com.newland.me;

import android.newland.AnalogSerialManager;
import android.newland.NLUART3Manager;
import android.os.Handler;

import com.newland.intelligent.jni.JniCmdInterface;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.scanner.BarcodeScanner;
import com.newland.mtype.module.common.scanner.BarcodeScannerManager;
import com.newland.mtype.module.common.scanner.ScannerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.terminal.PosChip;
import standin.terminal.Terminal;

/**
 * Connects by driver name, as an application on an Android POS does, with the terminal stand-in
 * attached behind the secure chip's native link.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChipTestBase {
	/**
	 * A new terminal per test instance, since JUnit builds one instance for each test method.
	 */
	protected final Terminal terminal = new Terminal();
	protected PosChip chip;
	/** What the scanner listener heard: the barcodes of each response, then "finish". */
	protected final BlockingQueue<String> scans = new LinkedBlockingQueue<String>();

	@Before
	public void attach() {
		// Runs before any connect in the test, so the driver's native commands reach this
		// terminal.
		chip = JniCmdInterface.attach(terminal);
		// the POS's serial system services, which its external pin pad modules take at construction
		ShadowContextImpl services = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
		services.setSystemService("uart3_service", new NLUART3Manager());
		services.setSystemService("AnalogSerial_service", new AnalogSerialManager());
	}

	@After
	public void stop() {
		// The device manager is reached through ConnUtils rather than owned by the test, so
		// destroying it here keeps one test's connection from carrying into the next.
		ConnUtils.getDeviceManager().destroy();
	}

	/** Connects with the named driver. */
	protected Device connect(String driver) throws Exception {
		DeviceManager manager = ConnUtils.getDeviceManager();
		// The close listener ignores every event and gives no UI handler; the third argument is
		// passed as null.
		manager.init(RuntimeEnvironment.getApplication(), driver, null,
				new DeviceEventListener<ConnectionCloseEvent>() {
					@Override
					public void onEvent(ConnectionCloseEvent event, Handler handler) {
					}

					@Override
					public Handler getUIHandler() {
						return null;
					}
				});
		manager.connect();
		return manager.getDevice();
	}

	protected static BarcodeScanner scanner(Device device) {
		// Looks up the standard barcode scanner module and returns its default scanner.
		return ((BarcodeScannerManager) device.getStandardModule(ModuleType.COMMON_BARCODESCANNER)).getDefault();
	}

	protected final ScannerListener listener = new ScannerListener() {
		@Override
		public void onResponse(String[] results) {
			// Only the first entry of each response is kept; String.valueOf turns a null entry
			// into "null".
			scans.add(String.valueOf(results[0]));
		}

		@Override
		public void onFinish() {
			scans.add("finish");
		}

		@Override
		public void onError(int scannerError, String data) {
			// Errors, timeouts and cancels are tagged, so a test polling for a barcode or "finish"
			// sees them as unequal strings.
			scans.add("error " + scannerError);
		}

		@Override
		public void onTimeout() {
			scans.add("timeout");
		}

		@Override
		public void onCancel() {
			scans.add("cancel");
		}
	};
}
