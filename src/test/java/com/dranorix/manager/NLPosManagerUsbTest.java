/*
 * Runs one connection over USB: the UsbLink.Connection shadow carries the link to an attached
 * terminal, and device information set after connecting must come back through it.
 */
package com.dranorix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.newland.depend.entity.DeviceInformation;

import org.junit.Test;
import org.robolectric.annotation.Config;

import example.UsbLink;
import standin.terminal.Terminal;

@Config(shadows = UsbLink.Connection.class)
public class NLPosManagerUsbTest extends PosTestBase {

	@Test
	public void connectsOverUsbAndRunsAJob() throws Exception {
		// The terminal is attached for USB, not Bluetooth, so the base class's connect is not
		// used.
		terminal = UsbLink.attach(new Terminal());
		pos.connectDeviceByUSB();
		expect("onConnectSucc");
		assertTrue(pos.isConnected());
		terminal.setInfo("USB0001", "app2", "boot3", "fw4", true, false);
		pos.getDeviceInfo();
		assertEquals("USB0001", ((DeviceInformation) expect("onGetDeviceInfo").args[0]).getSn());
	}
}
