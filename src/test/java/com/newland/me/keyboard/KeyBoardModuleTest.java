/*
 * Reads from the terminal's keyboard in two ways: a single key read that blocks, and amount,
 * number and string inputs that return at once and report through a listener. The listener puts
 * each reading event on one queue, which next polls. Each test connects once through keyboard(),
 * then starts its readings one after another, each only after the previous event has arrived.
 */
package com.newland.me.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.dranorix.manager.PosTestBase;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KeyBoardModuleTest extends PosTestBase {
	private final LinkedBlockingQueue<KeyBoardReadingEvent<?>> events = new LinkedBlockingQueue<KeyBoardReadingEvent<?>>();

	/**
	 * Connects, so each test calls it only once.
	 */
	private KeyBoard keyboard() throws Exception {
		connect();
		return (KeyBoard) device().getStandardModule(ModuleType.COMMON_KEYBOARD);
	}

	@SuppressWarnings("unchecked")
	private <T> DeviceEventListener<KeyBoardReadingEvent<T>> listener() {
		return new DeviceEventListener<KeyBoardReadingEvent<T>>() {
			public void onEvent(KeyBoardReadingEvent<T> event, Handler handler) {
				events.add(event);
			}

			public Handler getUIHandler() {
				return null;
			}
		};
	}

	private KeyBoardReadingEvent<?> next() throws InterruptedException {
		// Waits up to 10 seconds; null means no event came, and the following call on it throws.
		return events.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void readsAKeyWithinTheTime() throws Exception {
		KeyBoard keyboard = keyboard();
		// The key is entered before read starts and is still returned.
		terminal.enter("5");
		assertEquals('5', keyboard.read(2, TimeUnit.SECONDS));
		try {
			keyboard.read(1, TimeUnit.SECONDS);
			fail("a key without a press");
		} catch (DeviceRTException e) {
			// A read with no key pressed within its one second fails with code -103.
			assertEquals(-103, e.code);
		}
	}

	@Test
	public void inputsAnAmountANumberAndAString() throws Exception {
		KeyBoard keyboard = keyboard();
		keyboard.readAmt(DispType.NORMAL, "Amount", "", 1, 12, 5, TimeUnit.SECONDS, this.<BigDecimal> listener());
		terminal.enter("1234");
		// An amount's digits count in hundredths, so "1234" gives 12.34.
		assertEquals(new BigDecimal("12.34"), next().getValue());
		// The display shows the title followed by a newline, and none of the entered digits.
		assertEquals("Amount\n", terminal.getDisplayText());
		keyboard.readNumber(DispType.NORMAL, "Number", "", 1, 6, 5, TimeUnit.SECONDS, this.<BigDecimal> listener());
		terminal.enter("42");
		assertEquals(new BigDecimal("42"), next().getValue());
		keyboard.readString(DispType.NORMAL, "Name", "", 1, 10, 5, TimeUnit.SECONDS, this.<String> listener());
		terminal.enter("abc");
		KeyBoardReadingEvent<?> e = next();
		assertTrue(e.isSuccess());
		assertEquals("abc", e.getValue());
		keyboard.readNumber(DispType.NORMAL, "Number", "", 1, 6, 5, TimeUnit.SECONDS, this.<BigDecimal> listener());
		// A letter in a number input ends the reading as failed.
		terminal.enter("4x");
		assertTrue(next().isFailed());
	}

	@Test
	public void inputEndsOnCancelKeyTimeoutAndHostCancel() throws Exception {
		KeyBoard keyboard = keyboard();
		keyboard.readString(DispType.NORMAL, "Name", "", 1, 10, 5, TimeUnit.SECONDS, this.<String> listener());
		terminal.pressCancel();
		assertTrue(next().isUserCanceled());
		// With a one-second limit and no key entered, the reading ends as failed with a null
		// value.
		keyboard.readNumber(DispType.NORMAL, "Number", "", 1, 6, 1, TimeUnit.SECONDS, this.<BigDecimal> listener());
		KeyBoardReadingEvent<?> e = next();
		assertTrue(e.isFailed());
		assertEquals(null, e.getValue());
		keyboard.readAmt(DispType.NORMAL, "Amount", "", 1, 12, 5, TimeUnit.SECONDS, this.<BigDecimal> listener());
		// Cancelling from the host is reported as the same user cancel as the cancel key.
		keyboard.cancelLastReading();
		assertTrue(next().isUserCanceled());
	}
}
