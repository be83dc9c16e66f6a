package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Finds the driver, connects to the terminal and hands out the connected device.
 */
public interface DeviceManager {

	enum DeviceConnState {
		/**
		 * NOT_INIT holds until init. Callers compare against these names, the spelling of
		 * DISCONNCECTED included.
		 */
		NOT_INIT, DISCONNCECTED, CONNECTING, CONNECTED, DISCONNECTING
	}

	/**
	 * Takes a driver already built; the other init builds one from a class name.
	 */
	void init(Context context, DeviceDriver driver, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> connListener);

	/** The driver is created from its class name, which needs a public no-argument constructor. */
	void init(Context context, String driverClassName, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> connListener);

	void connect() throws Exception;

	Device getDevice();

	void disconnect();

	void destroy();

	DeviceConnState getDeviceConnState();

	int getDriverMajorVersion();

	int getDriverMinorVersion();

	/** Turns debug logging on or off, where the manager supports it. */
	default void setDebugMode(boolean enable) {
	}
}
