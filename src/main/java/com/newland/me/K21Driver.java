package com.newland.me;

import android.content.Context;

import com.newland.me.module.barcodescanner.BarcodeScannerModule;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.mtypex.jni.JniConnDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver of the Android POS the SDK runs on: reaches its built-in secure chip and builds an
 * NSInSecureDevice, with the ME series' handshake. The application context it connects with is the
 * state its modules share.
 */
public class K21Driver extends ME3xDriver {
	/**
	 * Shadows ME3xDriver's list. Only the JNI connection is offered, never the Bluetooth or USB
	 * drivers the parent constructor adds to its own list.
	 */
	private final List<ConnDriver> drivers = new ArrayList<ConnDriver>();

	public K21Driver() {
		drivers.add(new JniConnDriver());
	}

	@Override
	public List<ConnDriver> getDrivers() {
		return drivers;
	}

	@Override
	public Device connect(Context context, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception {
		// Set before the connection, so the context is in place before this connect creates any
		// device. Each connect sets it again.
		BarcodeScannerModule.setSharedState(context);
		return super.connect(context, params, closeListener);
	}

	@Override
	public AbstractDevice createDevice(DeviceConnection connection) {
		// Builds an NSInSecureDevice rather than the MESeriesDevice the parent builds.
		return new NSInSecureDevice(connection);
	}
}
