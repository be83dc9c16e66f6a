/*
 * Holds a name and address pair. ifAddressExist tells whether any entry in this object's own list
 * has a matching address, and because it calls addr.equals, a null addr throws once the list has
 * entries.
 */
package com.quavirex.newland;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceContext {
	public String name = "";
	public String address = "";
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<>();

	public BluetoothDeviceContext(String n, String addr) {
		name = n;
		address = addr;
	}

	public boolean ifAddressExist(String addr) {

		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.address)) {
				return true;
			}
		}
		return false;
	}
}
