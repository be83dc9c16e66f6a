/*
 * Opens the link to a terminal whose parameters are BlueToothV100ConnParams. It finds the adapter
 * (the system service when a context is given), connects an RFCOMM socket to the SPP_UUID service
 * record at the MAC address, and starts the connection's reader and writer on the socket's
 * streams. Closing the connection closes the socket.
 */
package com.newland.mtypex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.DeviceConnection;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM socket (serial port profile) to the terminal's MAC address.
 */
public class BlueToothV100ConnDriver implements ConnDriver {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	@Override
	public boolean accept(DeviceConnParams params) {
		return params instanceof BlueToothV100ConnParams;
	}

	@Override
	public DeviceConnection connect(Context context, DeviceConnParams params, long timeoutMs) throws Exception {
		String mac = ((BlueToothV100ConnParams) params).getBtAddr();
		BluetoothAdapter adapter = context == null ? BluetoothAdapter.getDefaultAdapter()
				: ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter == null) {
			throw new DeviceRTException(-100, "no bluetooth adapter");
		}
		// Discovery is stopped before the connect because a running discovery slows a Bluetooth
		// connection.
		adapter.cancelDiscovery();
		final BluetoothSocket socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			socket.connect();
			DeviceConnection conn = new DeviceConnection() {
				@Override
				protected void closeLink() throws IOException {
					socket.close();
				}
			};
			conn.start(socket.getInputStream(), socket.getOutputStream());
			return conn;
		} catch (Exception e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}
}
