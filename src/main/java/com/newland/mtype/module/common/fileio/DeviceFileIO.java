package com.newland.mtype.module.common.fileio;

import com.newland.mtype.Module;

import java.nio.channels.FileChannel;

/**
 * The terminal's file store: files and directories named by path, kept on the terminal.
 */
public interface DeviceFileIO extends Module {

	/** The directory at the path. */
	DeviceFileDirector openDirect(String path);

	/**
	 * A path opened here is later closed with close(path), using the same path string.
	 */
	FileChannel open(String path);

	void close(String path);

	/** Moves the file or directory at path to dest. */
	void rename(String path, String dest);

	void delete(String path);

	boolean exists(String path);

	/** The store's size, in bytes. */
	int totalSpace();

	/** The bytes the files take. */
	int usedSpace();
}
