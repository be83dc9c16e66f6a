package com.newland.mtype.event;

import android.os.Handler;

/**
 * Receives the events of an asynchronous call.
 */
public interface DeviceEventListener<T extends DeviceEvent> {

	void onEvent(T event, Handler handler);

	@Deprecated
	Handler getUIHandler();
}
