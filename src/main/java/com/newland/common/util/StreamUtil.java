package com.newland.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copies.
 */
public final class StreamUtil {
	private StreamUtil() {
	}

	/**
	 * Writes everything the stream gives into the file, replacing its content, and closes the
	 * stream.
	 *
	 * @return true when all of it was written, false on a read or write failure
	 */
	public static boolean writeTo(File file, InputStream in) {
		OutputStream out = null;
		try {
			// An existing file is truncated, so a failure part way leaves only part of the data.
			out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.flush();
			// The finally block runs before this returns, so both streams are closed on success
			// too.
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
			// The input is closed even when opening the file failed. Close errors are swallowed
			// and do not change the result.
			close(in);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do with it
			}
		}
	}
}
