/*
 * Runs Bluetooth discovery and collects the devices it finds, as a process-wide singleton. The
 * constructor registers a receiver for found-device broadcasts on the first Activity passed in.
 * Each broadcast adds a BluetoothDeviceContext unless its address is already listed.
 * startDiscovery clears the list, starts a scan and schedules its cancellation five seconds later,
 * so the list fills during that window.
 */
package com.quavirex.newland;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BluetoothImpl extends AbstractControllerWarp
{
	int REQUEST_ENABLE = 0;
	private DeviceController controller = null;
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
	private BluetoothAdapter bluetoothAdapter;
	private String deviceToConnect;
	private List<BluetoothDeviceContext> discoveredDevices;

	private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Skip devices that are already in the discovered list

				if (ifAddressExist(device.getAddress())) {
					// The address acts as the key, so a device broadcast twice in one scan is
					// stored once.
					return;
				}

				// getName() may be null for unnamed devices; the address then serves as the
				// display name as well.
				BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(device.getName() == null ? device.getAddress() : device.getName(),
						device.getAddress());
				getDiscoveredDevices().add(tempDevice);
			}
		}
	};

	public static BluetoothImpl mBluetoothImpl = null;
	/**
	 * Only the first call's Activity is used; later arguments are ignored because the instance
	 * already exists.
	 */
	public static synchronized BluetoothImpl getInstance(Activity mainActivity) {
		if (mBluetoothImpl == null) {
			mBluetoothImpl = new BluetoothImpl(mainActivity);
		}

		return mBluetoothImpl;
	}

	private BluetoothImpl(Activity mainActivity) {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		discoveredDevices = new ArrayList<BluetoothDeviceContext>();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		mainActivity.registerReceiver(discoveryReciever, filter);
	}

	public boolean ifAddressExist(String addr) {

		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.address)) {
				return true;
			}
		}
		return false;
	}

	public List<BluetoothDeviceContext> getDiscoveredDevices() {
		return discoveredDevices;
	}

	public void startDiscovery(){
		if (bluetoothAdapter.isEnabled()) {
			if (discoveredDevices != null) {
				// Cleared before each scan so the list holds only this scan's results.
				discoveredDevices.clear();
			}
			bluetoothAdapter.startDiscovery();
			OperationTask.getInstance().start(new Runnable(){
				@Override
				public void run() {
					try {
						// Five seconds is 5000 ms, after which the finally block stops the scan;
						// an interrupt returns early but still runs cancelDiscovery.
						Thread.sleep(TimeUnit.SECONDS.toMillis(5));
					} catch (InterruptedException e) {
						return;
					}finally {
						bluetoothAdapter.cancelDiscovery();
					}

				}
			});
		} else {
			Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

		}
	}


	@Override
	public DeviceController getController() {
		return controller;
	}

	@Override
	public void initController() {

	}

	@Override
	public void connectDevice() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public boolean isControllerAlive() {
		// Alive here means only that the controller reference is non-null.
		if (controller != null) {
			return true;
		}
		return false;
	}

	public BroadcastReceiver getDiscoveryReciever() {
		return discoveryReciever;
	}
}
