/*
 * Tests of the connection and device-level calls of NLPosManager: Bluetooth connection and its
 * failures, device information, the terminal's clock and parameters, scanning for terminals, and
 * trade cancellation. Each call is checked through the one delegate callback it produces.
 */
package com.dranorix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.newland.depend.entity.DeviceInformation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class NLPosManagerDeviceTest extends PosTestBase {

	@Test
	public void connectsAndDisconnects() throws Exception {
		assertFalse(pos.isConnected());
		// Before any connection, a device call is answered with the not-connected error.
		pos.getDeviceInfo();
		expectError(ErrorCode.ERR_DEVICENOTCONNECTED);
		// An empty address is refused as a bad parameter.
		pos.connectDeviceByBluetooth(10, "");
		expectError(ErrorCode.ERR_INPUTPARAMETE);
		connect();
		assertTrue(pos.isConnected());
		pos.disconnectDevice();
		expect("onDeviceDisconnect");
		assertFalse(pos.isConnected());
	}

	@Test
	public void terminalThatDoesNotAnswerTimesOut() throws Exception {
		// connect attaches a terminal only at MAC, so nothing answers at this address.
		pos.connectDeviceByBluetooth(10, "66:55:44:33:22:11");
		expect("onConnectTimeOut");
		assertFalse(pos.isConnected());
	}

	@Test
	public void deviceInfoComesFromTheTerminal() throws Exception {
		connect();
		terminal.setInfo("SN123", "app2", "boot3", "fw4", true, false);
		// Only the last battery argument, 42, is checked, as the reported battery value.
		terminal.setBattery(0, 3900, 42);
		pos.getDeviceInfo();
		DeviceInformation info = (DeviceInformation) expect("onGetDeviceInfo").args[0];
		assertEquals("SN123/app2/boot3/fw4/true/false/42", info.getSn() + "/" + info.getAppVer() + "/"
				+ info.getBootVersion() + "/" + info.getFirmwareVer() + "/" + info.isSupportLCD() + "/"
				+ info.isSupportPrint() + "/" + info.getBattery());
	}

	@Test
	public void dateAndParametersAreKeptByTheTerminal() throws Exception {
		connect();
		pos.setDeviceDateTime(new SimpleDateFormat("yyyyMMddHHmmss").parse("20300102030405"));
		expect("onSetDateTimeSucc");
		pos.getDeviceDateTime();
		String time = (String) expect("onGetDateTimeSucc").args[0];
		// The terminal's clock keeps running, so a reading from the set time up to 10 seconds
		// later passes; fixed-width digit strings compare in time order.
		assertTrue(time, time.compareTo("20300102030405") >= 0 && time.compareTo("20300102030415") < 0);

		// Two tags of different widths, each read back on its own, show that values are kept per
		// tag.
		pos.setParam(0xFF9F1A, new byte[] { 0x01, 0x56 });
		expect("onSetParamSucc");
		pos.setParam(0x1F01, new byte[] { 0x33 });
		expect("onSetParamSucc");
		pos.getParam(0xFF9F1A);
		assertTrue(Arrays.equals(new byte[] { 0x01, 0x56 }, (byte[]) expect("onGetParamSucc").args[0]));
		pos.getParam(0x1F01);
		assertTrue(Arrays.equals(new byte[] { 0x33 }, (byte[]) expect("onGetParamSucc").args[0]));
	}

	@Test
	public void scanReportsEachTerminalFoundOnce() throws Exception {
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		org.robolectric.Shadows.shadowOf(adapter).setEnabled(true);
		pos.scanBlueDevice(1500);
		// The same device is broadcast as found twice, yet it must be reported once and listed
		// once.
		for (int i = 0; i < 2; i++) {
			RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(
					android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,
							adapter.getRemoteDevice(MAC)));
		}
		assertEquals(MAC, ((android.bluetooth.BluetoothDevice) expect("onScannerResult").args[0]).getAddress());
		java.util.List<?> found = (java.util.List<?>) expect("discoverComplete").args[0];
		assertEquals(1, found.size());
		// A shorter scan with nothing broadcast ends in the search timeout error.
		pos.scanBlueDevice(300);
		expectError(ErrorCode.ERR_SEARCHDEVICETIMEOUT);
		pos.stopScanning();
	}

	@Test
	public void cancelTradeResetsTheTerminal() throws Exception {
		connect();
		int resets = terminal.getResets();
		pos.cancelTrade();
		expect("onCancelTradeSucc");
		assertEquals(resets + 1, terminal.getResets());
	}
}
