/*
 * STAND-IN for the Android POS's system build information (a system class of the POS firmware,
 * not available here). It reports the firmware and model of the Android build it runs on; the
 * hardware configuration (hex pairs, one per module) comes from the system property
 * nl.hardware.config, and is null on a device that is no POS.
 */
package android.newland.os;

public final class NlBuild {
	private NlBuild() {
	}

	public static final class VERSION {
		/** The firmware version: the build's display id. */
		public static final String NL_FIRMWARE = String.valueOf(android.os.Build.DISPLAY);
		/** The device model. */
		public static final String MODEL = android.os.Build.MODEL;
		/** The modules the POS has, as hex pairs. */
		public static final String NL_HARDWARE_CONFIG = System.getProperty("nl.hardware.config");
		/** The hardware platform id, from the system property nl.hardware.id; null on a device that is no POS. */
		public static final String NL_HARDWARE_ID = System.getProperty("nl.hardware.id");

		private VERSION() {
		}
	}
}
