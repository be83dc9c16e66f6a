package com.newland.device.util;

import java.io.File;

/**
 * {@link com.newland.common.util.FileUtil} under the names some modules use.
 */
public final class FileUtil {
	private FileUtil() {
	}

	/** True when the file is there. */
	public static boolean isFileExists(File file) {
		// Only a rename; behaviour, including on null, is the common FileUtil's.
		return com.newland.common.util.FileUtil.exists(file);
	}

	/** True when a file is there under the path. */
	public static boolean isPathExists(String path) {
		return com.newland.common.util.FileUtil.existsPath(path);
	}
}
