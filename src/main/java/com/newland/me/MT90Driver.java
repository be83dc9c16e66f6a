/*
 * Driver that offers one connection driver, builds an MT90Device over each connection, and creates
 * a new Mt90Connector for every connection request. The connector sends a ResetCommand with the
 * send timeout. It then reads a StatusCommand result with the receive timeout and returns the
 * device status, or -1 on any failure. All its timing values are fixed constants.
 */
package com.newland.me;

import com.newland.me.ResetCommand;
import com.newland.me.command.conn.StatusCommand;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractDriver;
import com.newland.mtypex.conn.CommandChannel;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.Connector;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.mtypex.mt90.Mt90ConnDriver;

import java.util.ArrayList;
import java.util.List;

public class MT90Driver extends AbstractDriver {
	/**
	 * Static and filled once in the static block; getDrivers returns this same list rather than a
	 * copy, so every instance shares it.
	 */
	private static final List<ConnDriver> drivers = new ArrayList<ConnDriver>();
	static {
		drivers.add(new Mt90ConnDriver());
	}

	@Override
	public List<ConnDriver> getDrivers() {
		return drivers;
	}

	@Override
	public AbstractDevice createDevice(DeviceConnection connection) {
		return new MT90Device(connection);
	}

	@Override
	protected Connector createConnector(DeviceConnParams connParams) {
		// connParams is not read; every call gets a connector with the same fixed settings.
		return new Mt90Connector();
	}

	private class Mt90Connector implements Connector{


        @Override
        public void send(CommandChannel channel) throws Exception {
            // A null channel sends nothing and does not throw.
            if (null != channel) channel.execute(new ResetCommand(), this.getSendTimeout());
        }

        @Override
        public int receive(CommandChannel channel) throws Exception {
            if (null != channel) {
                StatusCommand.StatusResult readResult = channel.execute(new StatusCommand(),
                        this.getReceiveTimeout());
                // -1 covers three cases: a null channel, a null result, or a result that is not
                // successful.
                if (null == readResult) return -1;

                if (readResult.isSuccess()) return readResult.getStatus();
            }

            return -1;
        }

        @Override
        public boolean isRetryEnabled() {
            return false;
        }

        @Override
        public boolean isFlushEnabled() {
            return false;
        }

        @Override
        public long getConnectTimeout() {
            return 3000;
        }

        @Override
        public long getReceiveTimeout() {
            // The receive timeout of 300 is one tenth of the 3000 used for connect and send.
            return 300;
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
            return 30;
        }

}
}
