/*
 * Connects to a device. The connector built from the parameters gives the link timeout and the
 * handshake. The first connection driver whose accept takes the parameters opens the link. Only
 * after the handshake is answered does the link get the close listener and become a device. A
 * failure after the link opens closes the link and rethrows the error.
 */
package com.newland.mtypex;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.Connector;
import com.newland.mtypex.conn.DeviceConnection;

import java.util.List;

/**
 * A driver: opens the link with the first of its connection drivers that takes the parameters,
 * makes the handshake its connector describes, then builds the device on the link.
 */
public abstract class AbstractDriver implements DeviceDriver {

	public abstract List<ConnDriver> getDrivers();

	public abstract AbstractDevice createDevice(DeviceConnection connection);

	protected abstract Connector createConnector(DeviceConnParams connParams);

	@Override
	public Device connect(Context context, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception {
		Connector connector = createConnector(params);
		for (ConnDriver driver : getDrivers()) {
			if (driver.accept(params)) {
				DeviceConnection conn = driver.connect(context, params, connector.getConnectTimeout());
				try {
					handshake(conn, connector);
					conn.setCloseListener(closeListener);
					return createDevice(conn);
				} catch (Exception e) {
					conn.close();
					throw e;
				}
			}
		}
		throw new DeviceRTException(-100, "no connection driver for " + params);
	}

	private void handshake(DeviceConnection conn, Connector connector) throws Exception {
		// With retries off, or a retry count of zero or less, the handshake is tried once; a count
		// of 3 gives three tries.
		int tries = connector.isRetryEnabled() ? Math.max(1, connector.getRetryCount()) : 1;
		for (int i = 0; i < tries; i++) {
			connector.send(conn);
			if (connector.receive(conn) >= 0) {
				return;
			}
			// A try that gets no answer (receive below zero) waits the connector's read interval
			// before the next try.
			Thread.sleep(connector.getReadInterval());
		}
		throw new DeviceRTException(-100, "the device did not answer the handshake");
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}
}
