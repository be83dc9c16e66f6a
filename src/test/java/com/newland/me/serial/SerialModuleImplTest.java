/*
 * Checks the serial module against a simulated pin pad by opening, configuring, writing a request,
 * reading the reply and closing, then confirms that writing after close fails. A second test opens
 * and closes a module built from the device alone.
 */
package com.newland.me.serial;

import static org.junit.Assert.assertEquals;

import com.newland.me.module.pinpad.PinPadTestBase;
import com.newland.mtype.module.common.serialport.SerialModule;
import com.newland.mtype.util.ISOUtils;

import org.junit.Test;

import java.util.Arrays;

import standin.pinpad.SerialLine;

/** The USB_SERIAL ex-module: a pin pad on the USB serial port answers what is written to it. */
public class SerialModuleImplTest extends PinPadTestBase {

	@Test
	public void bytesWrittenReachThePadAndItsAnswerIsRead() {
		// The pad must be on the USB line before the module opens it.
		pad.plugInto(SerialLine.usb());
		SerialModule serial = new SerialModuleImpl(device, app);
		assertEquals(0, serial.open());
		// 115200 baud with the "8N1NN" option bytes; 0 means success, as with open and close.
		assertEquals(0, serial.setconfig(115200, 0, "8N1NN".getBytes()));
		byte[] versionRequest = ISOUtils.hex2byte("02000231102103");
		// write returns the count written, here all 7 bytes.
		assertEquals(7, serial.write(versionRequest, versionRequest.length, 1000));
		byte[] buf = new byte[64];
		int n = serial.read(buf, buf.length, 2000);
		assertEquals("020009", ISOUtils.hexString(Arrays.copyOf(buf, 3)));
		// The version text sits after 3 header bytes and before 2 trailing bytes, hence length n -
		// 5.
		assertEquals("V04.00.05", new String(buf, 3, n - 5));
		assertEquals(0, serial.close());
		// Once closed, write returns -1.
		assertEquals(-1, serial.write(versionRequest, versionRequest.length, 1000));
	}

	@Test
	public void moduleBuiltOnTheDeviceAloneOpensThePort() {
		SerialModule serial = new SerialModuleImpl(device);
		assertEquals(0, serial.open());
		assertEquals(0, serial.close());
	}
}
