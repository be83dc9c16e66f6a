/*
 * Checks the audio-jack decoder by logging every listener callback by name, then comparing their
 * order and the bytes delivered for one swipe.
 */
package com.elvodex.reader;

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

/** The audio-jack decoder with a reader in the jack: start, a swipe, stop, release. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDecoderTest {

	@Test
	public void aSwipeReachesTheListener() {
		final List<String> calls = new ArrayList<String>();
		final byte[][] data = new byte[1][];
		// A proxy listener records each callback name, adding its first argument unless that is a
		// byte array; onData's bytes are cut to the length given as its second argument.
		SwipeDecoder.DecodeListener listener = (SwipeDecoder.DecodeListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { SwipeDecoder.DecodeListener.class }, (p, m, a) -> {
					if (m.getName().equals("onData")) {
						data[0] = Arrays.copyOf((byte[]) a[0], (Integer) a[1]);
					}
					calls.add(m.getName() + (a == null || a[0] instanceof byte[] ? "" : " " + a[0]));
					return null;
				});
		AudioJackReader reader = AudioJackReader.plugIn();
		SwipeDecoder decoder = new SwipeDecoder(RuntimeEnvironment.getApplication(), listener);
		decoder.start();
		assertTrue(decoder.isReady());
		assertEquals(SwipeDecoder.DecoderState.STATE_RECORDING, decoder.getState());
		reader.swipe(new byte[] { 0x3B, 0x31, 0x3F });
		decoder.stop();
		assertFalse(decoder.isRunning());
		decoder.release();
		// After release, a send is refused.
		assertFalse(decoder.send(new byte[] { 0x01 }));
		// State numbers seen: 2 on start, 3 once recording, 4 while decoding, back to 3, then 1 at
		// the end.
		assertEquals(Arrays.asList("onWaiting", "onStateChanged 2", "onReady", "onRecording", "onStateChanged 3",
				"onDecoding", "onStateChanged 4", "onData", "onFinish", "onStateChanged 3", "onStateChanged 1"), calls);
		assertArrayEquals(new byte[] { 0x3B, 0x31, 0x3F }, data[0]);
	}
}
