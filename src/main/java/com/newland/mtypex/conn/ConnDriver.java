package com.newland.mtypex.conn;

import android.content.Context;

import com.newland.mtype.conn.DeviceConnParams;

/**
 * Opens one kind of physical link (Bluetooth, USB ...).
 */
public interface ConnDriver {

	/**
	 * The driver checks this before connect, and only the first accepting driver is used.
	 */
	boolean accept(DeviceConnParams params);

	DeviceConnection connect(Context context, DeviceConnParams params, long timeoutMs) throws Exception;
}
