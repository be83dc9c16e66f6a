package com.newland.mtype.module.common.serialport;

/**
 * A serial port of the Android POS.
 */
public enum PortType {
	/** The port the external pin pad plugs into. */
	PINPAD
}
