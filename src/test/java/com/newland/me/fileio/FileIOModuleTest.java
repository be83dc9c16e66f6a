/*
 * Runs rename, exists, list, used and total space, and delete through a FileIOModule built on the
 * connected device's own connection, against the terminal's file store.
 */
package com.newland.me.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.module.common.fileio.DeviceFileIO;
import com.newland.mtypex.AbstractDevice;

import org.junit.Test;

import standin.terminal.Files;

/** The other file module copy runs the same jobs with the same commands. */
public class FileIOModuleTest extends PosTestBase {

	@Test
	public void runsTheFileJobs() throws Exception {
		connect();
		Files files = terminal.files;
		files.put("/a", new byte[10]);
		AbstractDevice device = (AbstractDevice) device();
		DeviceFileIO io = new FileIOModule(device, device.getConnection());
		// Renaming into "/d" also brings that directory into being, as the later list of "/d"
		// shows.
		io.rename("/a", "/d/b");
		assertFalse(io.exists("/a"));
		assertTrue(io.exists("/d/b"));
		assertArrayEquals(new String[] { "b" }, io.openDirect("/d").list());
		// Only the one 10-byte file is stored, so 10 bytes are used.
		assertEquals(10, io.usedSpace());
		assertEquals(Files.CAPACITY, io.totalSpace());
		// Deleting the directory removes the file inside it too.
		io.delete("/d");
		assertFalse(io.exists("/d/b"));
	}
}
