package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;

/**
 * A terminal reached over Bluetooth (serial port profile) at its MAC address.
 */
public class BlueToothV100ConnParams implements DeviceConnParams {
	private final String btAddr;

	/**
	 * The address is stored as given. A malformed one fails only when the driver calls
	 * getRemoteDevice.
	 */
	public BlueToothV100ConnParams(String btAddr) {
		this.btAddr = btAddr;
	}

	public String getBtAddr() {
		return btAddr;
	}

	@Override
	public String toString() {
		return "bluetooth " + btAddr;
	}
}
