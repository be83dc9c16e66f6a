/*
 * Carries what a terminal reports about itself as a mutable bean with no checks: strings stay
 * null, flags false and battery 0 until their setters run.
 */
package com.newland.depend.entity;

/**
 * What the terminal tells of itself, with its battery level.
 */
public class DeviceInformation {
	private String sn;
	private String appVer;
	private String bootVersion;
	private String firmwareVer;
	private boolean supportLCD;
	private boolean supportPrint;
	/**
	 * Any int is accepted, and no range or unit is fixed here. Because 0 is both the default and a
	 * possible reading, an unset level can't be told from a reported 0.
	 */
	private int battery;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getAppVer() {
		return appVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public String getBootVersion() {
		return bootVersion;
	}

	public void setBootVersion(String bootVersion) {
		this.bootVersion = bootVersion;
	}

	public String getFirmwareVer() {
		return firmwareVer;
	}

	public void setFirmwareVer(String firmwareVer) {
		this.firmwareVer = firmwareVer;
	}

	public boolean isSupportLCD() {
		return supportLCD;
	}

	public void setSupportLCD(boolean supportLCD) {
		this.supportLCD = supportLCD;
	}

	public boolean isSupportPrint() {
		return supportPrint;
	}

	public void setSupportPrint(boolean supportPrint) {
		this.supportPrint = supportPrint;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	@Override
	public String toString() {
		// Joins every field into one line; a null string field prints as null.
		return "DeviceInformation{sn=" + sn + ", appVer=" + appVer + ", bootVersion=" + bootVersion
				+ ", firmwareVer=" + firmwareVer + ", supportLCD=" + supportLCD + ", supportPrint=" + supportPrint
				+ ", battery=" + battery + "}";
	}
}
