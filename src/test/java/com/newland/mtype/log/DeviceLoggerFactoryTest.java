/*
 * Checks where a DeviceLogger's output goes. At first it goes to Android's log; after init with a
 * factory it goes through that factory's loggers; and when the factory returns null it goes back
 * to Android. The same logger object, taken once before any init, follows each change, so the
 * target is chosen at each call rather than when the logger is made.
 */
package com.newland.mtype.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Loggers write to Android's log until a factory is given, then through the factory's loggers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoggerFactoryTest {

	@Test
	public void logsToAndroidOrThroughTheGivenFactory() {
		DeviceLogger logger = DeviceLoggerFactory.getLogger("pos.log");
		logger.warn("to android");
		assertFalse(logger.isDebugEnabled());
		final List<String> got = new ArrayList<String>();
		// The factory builds a proxy logger that records the logger name, the method called and
		// its first argument, and returns null for every call.
		DeviceLoggerFactory.init(name -> (DeviceLogger) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { DeviceLogger.class }, (p, m, a) -> {
					got.add(name + " " + m.getName() + " " + a[0]);
					return null;
				}));
		logger.info("to the factory");
		// A factory that returns null sends output back to Android's log.
		DeviceLoggerFactory.init(name -> null);
		logger.error("to android again");
		assertEquals(Arrays.asList("pos.log info to the factory"), got);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pos.log");
		// Only the warn and error calls reached Android; the info call went to the factory alone.
		assertEquals(2, logs.size());
		assertEquals(Log.WARN + " to android", logs.get(0).type + " " + logs.get(0).msg);
		assertEquals(Log.ERROR + " to android again", logs.get(1).type + " " + logs.get(1).msg);
	}
}
