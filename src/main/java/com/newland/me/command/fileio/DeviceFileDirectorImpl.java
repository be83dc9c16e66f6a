package com.newland.me.command.fileio;

import com.newland.mtypex.conn.DeviceConnection;

/**
 * {@link FileDirectorImpl} under the name some modules use.
 */
public class DeviceFileDirectorImpl extends FileDirectorImpl {

	/**
	 * Adds nothing. Listings come from FileDirectorImpl over the same connection.
	 */
	public DeviceFileDirectorImpl(DeviceConnection connection, String path) {
		super(connection, path);
	}
}
