package com.newland.mtype.module.common.printer;

/**
 * How the terminal checks the data of a print request before printing it.
 */
public enum PrintMacCheckType {
	/** No check: the data is printed as it comes. */
	MAC_NONE,
	/** The request carries an X9.9 MAC of the data; the terminal prints only when it matches. */
	MAC_X99
}
