package com.newland.mtypex;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.packet.AbstractResponse;

import java.util.concurrent.TimeUnit;

/**
 * The base of a module: it runs its commands through the device that owns it.
 */
public abstract class AbstractDeviceModule implements Module {
	private final AbstractDevice owner;

	protected AbstractDeviceModule(AbstractDevice owner) {
		this.owner = owner;
	}

	public AbstractDevice getOwner() {
		return owner;
	}

	/** See {@link AbstractDevice#execute(AbstractCommand)}. */
	protected <R extends AbstractResponse> R execute(AbstractCommand<R> cmd) {
		return owner.execute(cmd);
	}

	/** See {@link AbstractDevice#execute(AbstractCommand, long, TimeUnit)}. */
	protected <R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return owner.execute(cmd, timeout, unit);
	}

	protected <R extends AbstractResponse> R executeWithTimeout(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return owner.execute(cmd, timeout, unit);
	}

	/** See {@link AbstractDevice#executeAsync}. */
	@SuppressWarnings("rawtypes")
	protected void executeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			DeviceEventSupport.ResponseConverter converter) {
		owner.executeAsync(cmd, timeout, unit, listener, converter);
	}

	/** See {@link AbstractDevice#checkResponse}. */
	protected <T extends CommandResponse> T checkResponse(T response) {
		return owner.checkResponse(response);
	}
}
