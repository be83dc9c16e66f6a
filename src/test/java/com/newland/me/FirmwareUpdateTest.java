/*
 * Runs the firmware update three ways. An update from a file path is refused with an error code.
 * An update from an in-memory image must leave the terminal holding the same bytes. An update with
 * one chunk spoiled must fail on the SHA-1 check.
 */
package com.newland.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranorix.manager.ErrorCode;
import com.dranorix.manager.PosTestBase;
import com.newland.mtype.DeviceInvokeException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Random;

import standin.terminal.Firmware;

/** The application update: chunks sent to the terminal, each checked by the SHA-1 it reports. */
public class FirmwareUpdateTest extends PosTestBase {

	@Test
	public void updateFromAFileIsRefused() throws Exception {
		connect();
		pos.updateFirmware("/sdcard/firmware.bin");
		expectError(ErrorCode.ERR_FIRMWAREUPDATEMODE);
	}

	@Test
	public void terminalReceivesTheFirmware() throws Exception {
		connect();
		Firmware firmware = terminal.firmware;
		byte[] image = new byte[2500];
		// A fixed seed makes the 2500 random bytes the same on every run.
		new Random(7).nextBytes(image);
		device().updateApp(new ByteArrayInputStream(image));
		assertArrayEquals(image, firmware.getImage());
	}

	@Test
	public void chunkSpoiledOnTheWayFails() throws Exception {
		connect();
		Firmware firmware = terminal.firmware;
		// Spoils only the next chunk the terminal receives; the image in this test is all zeros.
		firmware.corruptNextChunk();
		try {
			device().updateApp(new ByteArrayInputStream(new byte[1500]));
			// Reached only if updateApp returns without throwing.
			fail();
		} catch (DeviceInvokeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("expected sha-1"));
		}
	}
}
