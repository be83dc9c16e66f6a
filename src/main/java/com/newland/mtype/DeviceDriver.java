package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * Opens a link to a terminal and builds the device that talks over it.
 */
public interface DeviceDriver {

	/**
	 * The close listener hears a ConnectionCloseEvent: a success for a requested close, otherwise
	 * a failure carrying its cause.
	 */
	Device connect(Context context, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception;

	int getMajorVersion();

	int getMinorVersion();
}
