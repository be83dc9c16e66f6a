package com.newland.mtype.util;

import java.lang.reflect.Method;

/**
 * Reads Android system properties, falling back to the given default.
 */
public final class SystemPropertyUtils {
	private SystemPropertyUtils() {
	}

	public static String getProperty(String key, String def) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			// Any failure, including running off Android where the class is absent, yields def.
			return def;
		}
	}
}
