package com.newland.mtype.module.common.externalPin;

/**
 * Baud rate of the serial line to an external pin pad.
 */
public enum BaudrateType {
	BPS300(300), BPS1200(1200), BPS2400(2400), BPS4800(4800), BPS7200(7200), BPS9600(9600), BPS19200(19200),
	BPS38400(38400), BPS57600(57600), BPS115200(115200);

	private final int bps;

	/**
	 * getBps returns the plain rate, so BPS9600 gives 9600.
	 */
	BaudrateType(int bps) {
		this.bps = bps;
	}

	/** The rate in bits per second. */
	public int getBps() {
		return bps;
	}
}
