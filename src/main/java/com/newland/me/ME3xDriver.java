/*
 * Drives the ME-series terminals over Bluetooth or USB, building an MESeriesDevice on each
 * connection. Its connector sends a ResetCommand and reads a StatusCommand answer, with no retries
 * and no flush.
 */
package com.newland.me;

import com.newland.me.command.conn.StatusCommand;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractDriver;
import com.newland.mtypex.bluetooth.BlueToothV100ConnDriver;
import com.newland.mtypex.conn.CommandChannel;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.Connector;
import com.newland.mtypex.conn.DeviceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver of the ME-series terminals: reaches them over Bluetooth or USB and builds an MESeriesDevice.
 */
public class ME3xDriver extends AbstractDriver {
	/**
	 * Filled once in the constructor; getDrivers hands out this same list, not a copy.
	 */
	private final List<ConnDriver> drivers = new ArrayList<ConnDriver>();

	public ME3xDriver() {
		drivers.add(new BlueToothV100ConnDriver());
		drivers.add(new com.newland.mtypex.usb.UsbV100ConnDriver());
	}

	@Override
	public List<ConnDriver> getDrivers() {
		return drivers;
	}

	@Override
	public AbstractDevice createDevice(DeviceConnection connection) {
		return new MESeriesDevice(connection);
	}

	@Override
	protected Connector createConnector(DeviceConnParams connParams) {
		return new Connector() {
			@Override
			public void send(CommandChannel channel) throws Exception {
				// The reset is bounded by getSendTimeout, which is 3000 below.
				channel.execute(new ResetCommand(), getSendTimeout());
			}

			@Override
			public int receive(CommandChannel channel) throws Exception {
				StatusCommand.StatusResult result = channel.execute(new StatusCommand(), getReceiveTimeout());
				// A null answer or a failed one yields -1 instead of a status, so the caller can
				// tell a missing terminal from one that answered.
				return result != null && result.isSuccess() ? result.getStatus() : -1;
			}

			@Override
			public boolean isRetryEnabled() {
				// Kept in line with getRetryCount returning 0.
				return false;
			}

			@Override
			public boolean isFlushEnabled() {
				return false;
			}

			@Override
			public long getConnectTimeout() {
				return 10000;
			}

			@Override
			public long getReceiveTimeout() {
				return 3000;
			}

			@Override
			public long getSendTimeout() {
				return 3000;
			}

			@Override
			public long getReadInterval() {
				return 100;
			}

			@Override
			public int getRetryCount() {
				return 0;
			}
		};
	}
}
