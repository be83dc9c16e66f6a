/*
 * Forwards command execution to one connection: the plain, timed and asynchronous execute calls go
 * straight to it, response checking uses the connection type's static check, and destroy closes
 * it. The class is abstract; subclasses hand the connection to the protected constructor and can
 * read it back through getConnection.
 */
package com.newland.mtypex;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.command.AbstractCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.packet.AbstractResponse;

import java.util.concurrent.TimeUnit;

/**
 * A device on a live connection: runs commands on it for the device itself and for its modules.
 */
public abstract class AbstractDevice implements BaseDevice, DeviceInvoker, DeviceConnector, DeviceController,
		DeviceExecutor, DeviceChannel, DeviceContext, DataTransmitter, DeviceTransport, ModuleContext, ModuleResource,
		DeviceManager, com.newland.mtypex.DeviceConnection {
	/**
	 * Final and set only by the constructor, so every call on this device uses the same
	 * connection.
	 */
	private final com.newland.mtypex.conn.DeviceConnection connection;

	protected AbstractDevice(com.newland.mtypex.conn.DeviceConnection connection) {
		this.connection = connection;
	}

	public com.newland.mtypex.conn.DeviceConnection getConnection() {
		return connection;
	}

	/** See {@link com.newland.mtypex.conn.DeviceConnection#execute(AbstractCommand)}. */
	@Override
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd) {
		return connection.execute(cmd);
	}

	/** See {@link com.newland.mtypex.conn.DeviceConnection#execute(AbstractCommand, long, TimeUnit)}. */
	@Override
	public <R extends AbstractResponse> R execute(AbstractCommand<R> cmd, long timeout, TimeUnit unit) {
		return connection.execute(cmd, timeout, unit);
	}

	/** See {@link com.newland.mtypex.conn.DeviceConnection#executeAsync}. */
	@Override
	@SuppressWarnings("rawtypes")
	public void executeAsync(AbstractCommand<?> cmd, long timeout, TimeUnit unit, DeviceEventListener listener,
			CommandInvoker.ResponseHandler<?> converter) {
		connection.executeAsync(cmd, timeout, unit, listener, converter);
	}

	/** See {@link com.newland.mtypex.conn.DeviceConnection#checkResponse(CommandResponse)}. */
	@Override
	public <T extends CommandResponse> T checkResponse(T response) {
		// The static check takes only the response, so this device's connection plays no part in
		// the result.
		return com.newland.mtypex.conn.DeviceConnection.checkResponse(response);
	}

	@Override
	public void destroy() {
		// Closes the connection that every execute and executeAsync call forwards to.
		connection.close();
	}
}
