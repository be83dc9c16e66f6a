package com.newland.me;

import com.newland.me.device.DeviceManagerImpl;

/**
 * Where an application gets its device manager.
 */
public final class ConnUtils {
	private ConnUtils() {
	}

	public static DeviceManager getDeviceManager() {
		// Nothing is created here; every caller goes through DeviceManagerImpl.getInstance().
		return DeviceManagerImpl.getInstance();
	}
}
