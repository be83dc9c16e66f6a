package com.newland.device.util;

import java.io.File;
import java.io.InputStream;

/**
 * {@link com.newland.common.util.StreamUtil} under the names some modules use.
 */
public final class StreamUtil {
	private StreamUtil() {
	}

	/** See {@link com.newland.common.util.StreamUtil#writeTo(File, InputStream)}. */
	public static boolean writeToFile(File file, InputStream in) {
		// Only a rename; the result means what common StreamUtil.writeTo returns.
		return com.newland.common.util.StreamUtil.writeTo(file, in);
	}
}
