package example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dranorix.manager.NLPosManager;
import com.newland.depend.PosManager;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Date;

import standin.terminal.Keys;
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
		final Terminal t = TerminalLink.attach(new Terminal(), MAC);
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

		final byte[] tlk = hex("0123456789ABCDEFFEDCBA9876543210"), mk = hex("1F2E3D4C5B6A79880817263544536271"),
				wk = hex("A1B2C3D4E5F60718293A4B5C6D7E8F90"), ipek = hex("6AC292FAA1315B4D858AB3A3D7D5933A");
		t.keys.putKey(Keys.MAIN, 9, tlk);
		job("loadMainKey(1, 9, ..)", () -> pos.loadMainKey(1, 9, Keys.ecb(tlk, mk, true), Keys.kcv(mk)), 1);
		job("loadWorkingKey(PININPUT, 1, .., 2)", () -> pos.loadWorkingKey(WorkingKeyType.PININPUT, 1,
				Keys.ecb(mk, wk, true), Keys.kcv(wk), 2), 1);
		job("loadWorkingKey(MAC, 1, .., 2)", () -> pos.loadWorkingKey(WorkingKeyType.MAC, 1, Keys.ecb(mk, wk, true),
				Keys.kcv(wk), 2), 1);
		job("startPinInput(MKSK, 2, 4012345678909, ..), 1234 typed", () -> {
			DelegateLog.background(() -> pos.startPinInput(PinManageType.MKSK, 2, "4012345678909", 6, "30", "ENTER PIN"));
			t.enter("1234");
		}, 1);
		job("startPinInput(..), cancel pressed", () -> {
			DelegateLog.background(() -> pos.startPinInput(PinManageType.MKSK, 2, "4012345678909", 6, "30", "ENTER PIN"));
			t.pressCancel();
		}, 1);
		job("calculateMAC(MKSK, 2, data, MAC_X919)", () -> pos.calculateMAC(PinManageType.MKSK, 2,
				"0200 4012345678909".getBytes(), MacAlgorithm.MAC_X919), 1);
		job("loadIpek(1, FFFF9876543210E00000, .., 5)", () -> pos.loadIpek(1, hex("FFFF9876543210E00000"),
				Keys.ecb(mk, ipek, true), Keys.kcv(ipek), 5), 1);
		job("increaseKSN(5)", () -> pos.increaseKSN(5), 1);
		job("disconnectDevice()", pos::disconnectDevice, 1);
		System.out.println("isConnected() = " + pos.isConnected());
	}

	private static byte[] hex(String s) {
		return ISOUtils.hex2byte(s);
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
