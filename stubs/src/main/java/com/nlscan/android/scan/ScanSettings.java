/*
 * STAND-IN for the settings names of the handheld's scanner service (a system service of the
 * device, not available here): its trigger keys and its output modes.
 */
package com.nlscan.android.scan;

public final class ScanSettings {
	private ScanSettings() {
	}

	public static final class Global {
		public static final int TRIGGER_MODE_MAIN = 0;
		public static final int TRIGGER_MODE_LEFT = 1;
		public static final int TRIGGER_MODE_RIGHT = 2;
		public static final int VALUE_OUT_PUT_MODE_FILLING = 1;
		public static final int VALUE_OUT_PUT_MODE_BROADCAST = 2;
		public static final int VALUE_OUT_PUT_MODE_EMULATE_KEY = 3;

		private Global() {
		}
	}
}
