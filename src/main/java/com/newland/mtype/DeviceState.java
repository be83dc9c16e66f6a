package com.newland.mtype;

/**
 * The working state of a device.
 */
public enum DeviceState {
	IDLE, BUSY
}
