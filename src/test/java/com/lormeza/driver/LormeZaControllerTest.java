/*
 * Checks LormeZaController against a reader plugged into the jack by the order of listener
 * callbacks: one swipe read through, and one that fails to decode.
 */
package com.lormeza.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.audiojack.AudioJackReader;

/** The audio-jack controller with a reader in the jack: start, swipes, stop, release. */
@RunWith(RobolectricTestRunner.class)
public class LormeZaControllerTest {
	private static final byte[] TRACK = ";6222020200112233445=30122011234567890?".getBytes();

	private final List<String> calls = new ArrayList<String>();
	private byte[] data;
	/**
	 * Both tests share this listener. It records every callback name, with its first argument
	 * unless that is a byte array, and onDataReceived keeps as many bytes as its second argument
	 * says.
	 */
	private final LormeZaController.DriverListener listener = (LormeZaController.DriverListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { LormeZaController.DriverListener.class }, (p, m, a) -> {
				if (m.getName().equals("onDataReceived")) {
					data = Arrays.copyOf((byte[]) a[0], (Integer) a[1]);
				}
				calls.add(m.getName() + (a == null || a[0] instanceof byte[] ? "" : " " + a[0]));
				return null;
			});

	@Test
	public void aSwipeReachesTheListener() {
		AudioJackReader reader = AudioJackReader.plugIn();
		LormeZaController controller = new LormeZaController(RuntimeEnvironment.getApplication(), listener);
		controller.c();
		assertTrue(controller.e());
		assertEquals(LormeZaController.DriverStatus.STATUS_READY, controller.b());
		assertTrue(controller.a(new byte[] { 0x01 }));
		reader.swipe(TRACK);
		controller.d();
		controller.a();
		assertFalse(controller.e());
		assertFalse(controller.a(new byte[] { 0x02 }));
		assertEquals(Arrays.asList("onStateChanged 2", "onStateChanged 3", "onOpen", "onStateChanged 4", "onSwipeStart",
				"onSwipeEnd", "onDataReceived", "onClose", "onStateChanged 1"), calls);
		// The listener gets exactly the bytes the reader swiped.
		assertArrayEquals(TRACK, data);
		// The reader has received only { 0x01 }; { 0x02 } never reached it.
		assertArrayEquals(new byte[] { 0x01 }, reader.getReceived());
	}

	@Test
	public void aSwipeThatCannotBeReadIsADecodeError() {
		AudioJackReader reader = AudioJackReader.plugIn();
		LormeZaController controller = new LormeZaController(RuntimeEnvironment.getApplication(), listener);
		controller.c();
		// Clears the callbacks logged so far, so only those of the bad swipe are compared.
		calls.clear();
		reader.swipeBadly();
		controller.a();
		// A failed decode reports DECODE_SWIPE_FAIL between onSwipeEnd and onClose, with no
		// onDataReceived.
		assertEquals(Arrays.asList("onSwipeStart", "onSwipeEnd", "onDecodeError DECODE_SWIPE_FAIL", "onClose",
				"onStateChanged 1"), calls);
	}
}
