/*
 * Checks that Bluetooth discovery lists each found device once. The test enables Robolectric's
 * adapter and starts discovery through BluetoothImpl. It then broadcasts ACTION_FOUND for a named
 * device, an unnamed one and the named one again. After the main looper runs the queued
 * broadcasts, the list holds two entries in first-seen order.
 */
package com.quavirex.newland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Bluetooth discovery of the app's POS library: each device Android's discovery reports is listed once.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothImplTest {

	@Test
	public void discoveryListsEachDeviceOnce() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice terminal = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(terminal).setName("C-ME30S");
		BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");

		BluetoothImpl bluetooth = BluetoothImpl.getInstance(activity);
		bluetooth.startDiscovery();
		// The named device is sent twice, so a third entry in the list would mean the duplicate
		// was not dropped.
		for (BluetoothDevice d : new BluetoothDevice[] { terminal, unnamed, terminal }) {
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		}
		// Broadcasts are delivered on the main looper, so it must be idled before the list is
		// read, or the receiver has not run yet.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, bluetooth.getDiscoveredDevices().size());
		assertEquals("C-ME30S", bluetooth.getDiscoveredDevices().get(0).name);
		// The device with no name is expected to carry its address as its name.
		assertEquals("00:11:22:33:44:66", bluetooth.getDiscoveredDevices().get(1).name);
		assertEquals("00:11:22:33:44:66", bluetooth.getDiscoveredDevices().get(1).address);
	}
}
