/*
 * Tests each file job of FileIOModule against the terminal's file store. The setup fills the store
 * with three files, then builds the module on the connected device's connection. Each test checks
 * one job, mostly by reading the store directly rather than through the module.
 */
package com.newland.me.module.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.module.common.fileio.DeviceFileIO;
import com.newland.mtypex.AbstractDevice;

import org.junit.Before;
import org.junit.Test;

import standin.terminal.Files;

/** The file store jobs through the storage module, on the terminal's files. */
public class FileIOModuleTest extends PosTestBase {
	private Files files;
	private DeviceFileIO io;

	@Before
	public void connectWithFiles() throws Exception {
		connect();
		files = terminal.files;
		// Five bytes here plus 100 and 3 below make 108 bytes in all, which spaceComesFromTheStore
		// expects.
		files.put("/app/a.txt", "hello".getBytes());
		files.put("/app/sub/c.bin", new byte[100]);
		files.put("/readme", new byte[3]);
		AbstractDevice device = (AbstractDevice) device();
		io = new FileIOModule(device, device.getConnection());
	}

	@Test
	public void renameMovesTheFile() {
		io.rename("/app/a.txt", "/app/b.txt");
		assertNull(files.get("/app/a.txt"));
		assertArrayEquals("hello".getBytes(), files.get("/app/b.txt"));
	}

	@Test
	public void deleteRemovesTheFileAndAMissingOneIsAnError() {
		// Deleting the directory removes the file inside it.
		io.delete("/app/sub");
		assertNull(files.get("/app/sub/c.bin"));
		try {
			io.delete("/app/sub");
			fail();
		} catch (DeviceRTException e) {
			// Deleting a path that no longer exists fails with code -103.
			assertEquals(-103, e.code);
		}
	}

	@Test
	public void existsAsksTheTerminal() {
		assertTrue(io.exists("/app/a.txt"));
		// exists is true for a directory as well as for a file.
		assertTrue(io.exists("/app"));
		assertFalse(io.exists("/app/b.txt"));
	}

	@Test
	public void spaceComesFromTheStore() {
		assertEquals(Files.CAPACITY, io.totalSpace());
		assertEquals(108, io.usedSpace());
	}

	@Test
	public void listsADirectory() {
		// A listing gives bare names one level deep, directories included, so "sub" appears but
		// "c.bin" does not.
		assertArrayEquals(new String[] { "a.txt", "sub" }, io.openDirect("/app").list());
		assertArrayEquals(new String[] { "app", "readme" }, io.openDirect("/").list());
	}
}
