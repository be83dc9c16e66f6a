package com.dranorix.manager;

import static org.junit.Assert.assertEquals;

import com.newland.depend.PosManager;
import com.newland.me.ConnUtils;
import com.newland.mtype.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.DelegateLog;
import example.TerminalLink;
import standin.terminal.Terminal;

/**
 * Starts NLPosManager as an application does, with the terminal stand-in at the far end of the
 * Bluetooth link, and reads the delegate's callbacks in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PosTestBase {
	protected static final String MAC = "00:11:22:33:44:55";

	/**
	 * Every delegate callback is queued here and read back in arrival order by expect.
	 */
	protected final DelegateLog log = new DelegateLog(false);
	protected PosManager pos;
	protected Terminal terminal;

	@Before
	public void start() {
		pos = new NLPosManager().sharedInstance(RuntimeEnvironment.getApplication(), log.delegate());
	}

	@After
	public void stop() throws Exception {
		// Disconnects only when connected. Expecting the callback makes a failed disconnect fail
		// this test.
		if (pos.isConnected()) {
			pos.disconnectDevice();
			expect("onDeviceDisconnect");
		}
	}

	/** Attaches a new terminal and connects to it. */
	protected void connect() throws Exception {
		// A fresh terminal on each connect, so keys and settings do not carry over between tests.
		terminal = TerminalLink.attach(new Terminal(), MAC);
		pos.connectDeviceByBluetooth(10, MAC);
		expect("onConnectSucc");
	}

	/** The connected device, for the module API. */
	protected Device device() {
		return ConnUtils.getDeviceManager().getDevice();
	}

	/** The next callback, which must be the named one. */
	protected DelegateLog.Call expect(String name) throws Exception {
		DelegateLog.Call c = log.next(15);
		// next returns null when no callback arrives. Comparing the name against null fails the
		// test with the expected name instead of a NullPointerException.
		assertEquals(name, c == null ? null : c.name);
		return c;
	}

	protected void expectError(int code) throws Exception {
		// Errors arrive as onReceiveErrorCode with the code as the first argument.
		assertEquals(code, expect("onReceiveErrorCode").args[0]);
	}
}
