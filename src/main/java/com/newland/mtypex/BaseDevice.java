package com.newland.mtypex;

import com.newland.mtype.Device;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.packet.AbstractResponse;

import java.util.concurrent.TimeUnit;

/**
 * A device as its modules see it: the one they run their commands through. Modules name it under
 * several handles ({@link DeviceInvoker}, {@link DeviceController} ...); {@link AbstractDevice} is
 * all of them.
 */
public interface BaseDevice extends Device {

	<R extends AbstractResponse> R execute(AbstractCommand<R> cmd);

	<R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeout, TimeUnit unit);

	/**
	 * The listener type is raw, so nothing checks the event the converter makes. The converter and
	 * the listener must agree on the event class.
	 */
	@SuppressWarnings("rawtypes")
	void executeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			CommandInvoker.ResponseHandler<?> converter);

	<T extends CommandResponse> T checkResponse(T response);
}
