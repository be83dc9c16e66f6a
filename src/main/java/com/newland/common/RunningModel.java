package com.newland.common;

/**
 * How the SDK runs: with debug logging or not.
 */
public final class RunningModel {
	/**
	 * Process-wide, and false until something sets it.
	 */
	public static boolean isDebugEnabled;

	private RunningModel() {
	}
}
