package com.newland.mtypex;

import com.newland.mtype.Device;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.mtypex.packet.AbstractResponse;

import java.util.concurrent.TimeUnit;

/**
 * A device on a live connection: runs commands on it for the device itself and for its modules.
 */
public abstract class AbstractDevice implements Device {
	private final DeviceConnection connection;

	protected AbstractDevice(DeviceConnection connection) {
		this.connection = connection;
	}

	public DeviceConnection getConnection() {
		return connection;
	}

	/** See {@link DeviceConnection#execute(AbstractCommand)}. */
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd) {
		return connection.execute(cmd);
	}

	/** See {@link DeviceConnection#execute(AbstractCommand, long, TimeUnit)}. */
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return connection.execute(cmd, timeout, unit);
	}

	/** See {@link DeviceConnection#executeAsync(AbstractCommand, long, TimeUnit, DeviceEventListener, DeviceEventSupport.ResponseConverter)}. */
	@SuppressWarnings("rawtypes")
	public void executeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			DeviceEventSupport.ResponseConverter converter) {
		connection.executeAsync(cmd, timeout, unit, listener, converter);
	}

	/** See {@link DeviceConnection#checkResponse(CommandResponse)}. */
	public <T extends CommandResponse> T checkResponse(T response) {
		return DeviceConnection.checkResponse(response);
	}

	@Override
	public void destroy() {
		connection.close();
	}
}
