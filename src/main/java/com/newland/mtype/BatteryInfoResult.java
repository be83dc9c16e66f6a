package com.newland.mtype;

/**
 * The battery as the device reports it: charging status, voltage and level in percent.
 */
public class BatteryInfoResult {
	private final int status;
	private final int voltage;
	private final int level;

	public BatteryInfoResult(int status, int voltage, int level) {
		this.status = status;
		this.voltage = voltage;
		this.level = level;
	}

	public int getStatus() {
		return status;
	}

	public int getVoltage() {
		return voltage;
	}

	/** The level in percent, as text. */
	public String getElectricBattery() {
		// The bare number as text, e.g. 85 gives "85", with no percent sign.
		return String.valueOf(level);
	}
}
