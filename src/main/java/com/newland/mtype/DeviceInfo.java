/*
 * Holds what the device reports of itself: serial number, application, boot and firmware versions,
 * and whether it has a display and a printer. Every field is set once by the constructor and only
 * read afterwards, since the class has no setters.
 */
package com.newland.mtype;

/**
 * What the device tells of itself.
 */
public class DeviceInfo {
	private String sn;
	private String appVer;
	private String bootVersion;
	private String firmwareVer;
	private boolean supportLCD;
	private boolean supportPrint;

	/**
	 * Values are stored as given; a null version string reaches its getter unchanged.
	 */
	public DeviceInfo(String sn, String appVer, String bootVersion, String firmwareVer,
			boolean supportLCD, boolean supportPrint) {
		this.sn = sn;
		this.appVer = appVer;
		this.bootVersion = bootVersion;
		this.firmwareVer = firmwareVer;
		this.supportLCD = supportLCD;
		this.supportPrint = supportPrint;
	}

	public String getSN() {
		return sn;
	}

	public String getAppVer() {
		return appVer;
	}

	public String getBootVersion() {
		return bootVersion;
	}

	public String getFirmwareVer() {
		return firmwareVer;
	}

	public boolean isSupportLCD() {
		return supportLCD;
	}

	public boolean isSupportPrint() {
		return supportPrint;
	}
}
