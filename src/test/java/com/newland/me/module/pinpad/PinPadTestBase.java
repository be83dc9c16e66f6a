package com.newland.me.module.pinpad;

import android.app.Application;
import android.newland.AnalogSerialManager;
import android.newland.NLUART3Manager;
import android.os.Handler;

import com.newland.intelligent.jni.JniCmdInterface;
import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.AbstractDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import standin.pinpad.PinPad;
import standin.pinpad.SerialLine;
import standin.terminal.Terminal;

/**
 * An Android POS, connected by its driver name, whose serial services are the stand-ins, with the
 * pin pad stand-in plugged into its UART3 port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PinPadTestBase {
	protected final PinPad pad = new PinPad("V04.00.05");
	protected Application app;
	protected AbstractDevice device;

	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The shadow of the app's base context lets the test supply its own objects for the named
		// system services.
		ShadowContextImpl services = Shadow.extract(app.getBaseContext());
		services.setSystemService("uart3_service", new NLUART3Manager());
		services.setSystemService("AnalogSerial_service", new AnalogSerialManager());
		pad.plugInto(SerialLine.uart3());
		JniCmdInterface.attach(new Terminal());
		DeviceManager manager = ConnUtils.getDeviceManager();
		// The listener ignores connection close events and supplies no UI handler.
		manager.init(app, "com.newland.me.K21Driver", null, new DeviceEventListener<ConnectionCloseEvent>() {
			@Override
			public void onEvent(ConnectionCloseEvent event, Handler handler) {
			}

			@Override
			public Handler getUIHandler() {
				return null;
			}
		});
		manager.connect();
		// The cast lets subclasses call getStandardModule on the connected device.
		device = (AbstractDevice) manager.getDevice();
	}

	@After
	public void disconnect() {
		pad.unplug();
		// Destroying the manager ends the connection made in connect.
		ConnUtils.getDeviceManager().destroy();
	}
}
