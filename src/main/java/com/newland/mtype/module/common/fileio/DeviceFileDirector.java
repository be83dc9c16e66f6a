package com.newland.mtype.module.common.fileio;

/**
 * A directory of the terminal's file store.
 */
public interface DeviceFileDirector {

	/** The names of the files and directories in the directory. */
	String[] list();
}
