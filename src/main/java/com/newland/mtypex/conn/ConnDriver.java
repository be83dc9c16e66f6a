package com.newland.mtypex.conn;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Opens one kind of physical link (Bluetooth, USB ...).
 */
public interface ConnDriver {

	boolean accept(DeviceConnParams params);

	DeviceConnection connect(Context context, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener, long timeoutMs) throws Exception;
}
