package com.newland.mtypex.usb;

import com.newland.mtype.conn.DeviceConnParams;

/**
 * A terminal reached over the USB host port: the first one attached.
 */
public class UsbV100ConnParams implements DeviceConnParams {

	@Override
	public String toString() {
		// Carries no address: the driver takes the first suitable device attached.
		return "usb";
	}
}
