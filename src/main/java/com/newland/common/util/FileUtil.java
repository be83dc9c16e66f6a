package com.newland.common.util;

import java.io.File;

/**
 * File checks.
 */
public final class FileUtil {
	private FileUtil() {
	}

	/** True when the file is there. */
	public static boolean exists(File file) {
		// A null file counts as absent instead of throwing.
		return file != null && file.exists();
	}

	/** True when a file is there under the path. */
	public static boolean existsPath(String path) {
		// A null path counts as absent, and a directory counts as present.
		return path != null && new File(path).exists();
	}
}
