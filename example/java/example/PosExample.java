package example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dranorix.manager.NLPosManager;
import com.newland.depend.PosManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Date;

import standin.terminal.Terminal;

/**
 * The example: plays an application's part. It puts the terminal stand-in at the far end of the
 * Bluetooth link, runs the jobs of NLPosManager one after another and prints each job and every
 * callback it brings. Robolectric only hosts the Android classes here; this is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {
	private static final String MAC = "00:11:22:33:44:55";

	private final DelegateLog log = new DelegateLog(true);

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TerminalLink.attach(new Terminal(), MAC);
		final PosManager pos = new NLPosManager().sharedInstance(app, log.delegate());

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		job("scanBlueDevice(1000), the terminal found", () -> {
			pos.scanBlueDevice(1000);
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
					adapter.getRemoteDevice(MAC)));
		}, 2);
		job("getDeviceInfo() before connecting", pos::getDeviceInfo, 1);
		job("connectDeviceByBluetooth(10, \"\")", () -> pos.connectDeviceByBluetooth(10, ""), 1);
		job("connectDeviceByBluetooth(10, " + MAC + ")", () -> pos.connectDeviceByBluetooth(10, MAC), 1);
		System.out.println("isConnected() = " + pos.isConnected());
		job("getDeviceInfo()", pos::getDeviceInfo, 1);
		job("setDeviceDateTime(now)", () -> pos.setDeviceDateTime(new Date()), 1);
		job("getDeviceDateTime()", pos::getDeviceDateTime, 1);
		job("setParam(0xFF9F1A, 0156)", () -> pos.setParam(0xFF9F1A, new byte[] { 0x01, 0x56 }), 1);
		job("getParam(0xFF9F1A)", () -> pos.getParam(0xFF9F1A), 1);
		job("cancelTrade()", pos::cancelTrade, 1);
		job("disconnectDevice()", pos::disconnectDevice, 1);
		System.out.println("isConnected() = " + pos.isConnected());
	}

	/** Runs a job and prints the callbacks it brings (how many it waits for). */
	private void job(String name, Runnable job, int callbacks) throws InterruptedException {
		System.out.println("-> " + name);
		job.run();
		for (int i = 0; i < callbacks; i++) {
			if (log.next(15) == null) {
				System.out.println("  (no callback)");
			}
		}
	}
}
