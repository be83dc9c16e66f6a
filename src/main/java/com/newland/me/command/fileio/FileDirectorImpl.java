package com.newland.me.command.fileio;

import com.newland.mtype.module.common.fileio.DeviceFileDirector;
import com.newland.mtypex.conn.DeviceConnection;

/**
 * A directory of the terminal's file store, read with commands over the connection.
 */
public class FileDirectorImpl implements DeviceFileDirector {
	private final DeviceConnection connection;
	private final String path;

	public FileDirectorImpl(DeviceConnection connection, String path) {
		this.connection = connection;
		this.path = path;
	}

	@Override
	public String[] list() {
		// Each call sends a ListDirectoryCommand, so the names reflect the store at that moment.
		// Nothing is cached.
		return connection.execute(new ListDirectoryCommand(path)).getNames();
	}
}
