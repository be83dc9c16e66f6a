package com.newland.me;

import android.content.Context;

import com.newland.me.command.conn.StatusCommand;
import com.newland.me.module.barcodescanner.BarcodeScannerModule;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.AbstractDevice;
import com.newland.mtypex.AbstractDriver;
import com.newland.mtypex.conn.CommandChannel;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.Connector;
import com.newland.mtypex.conn.DeviceConnection;
import com.newland.mtypex.jni.JniConnDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver of the Android POS the SDK runs on: reaches its built-in secure chip and builds an
 * NSInSecureDevice. The application context it connects with is the state its modules share.
 */
public class K21Driver extends AbstractDriver {
	private final List<ConnDriver> drivers = new ArrayList<ConnDriver>();

	public K21Driver() {
		drivers.add(new JniConnDriver());
	}

	@Override
	public List<ConnDriver> getDrivers() {
		return drivers;
	}

	@Override
	public Device connect(Context context, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener) throws Exception {
		BarcodeScannerModule.setSharedState(context);
		return super.connect(context, params, closeListener);
	}

	@Override
	public AbstractDevice createDevice(DeviceConnection connection) {
		return new NSInSecureDevice(connection);
	}

	@Override
	protected Connector createConnector(DeviceConnParams connParams) {
		return new Connector() {
			@Override
			public void send(CommandChannel channel) throws Exception {
				channel.execute(new ResetCommand(), getSendTimeout());
			}

			@Override
			public int receive(CommandChannel channel) throws Exception {
				StatusCommand.StatusResult result = channel.execute(new StatusCommand(), getReceiveTimeout());
				return result != null && result.isSuccess() ? result.getStatus() : -1;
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
