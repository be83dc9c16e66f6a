package com.newland.mtypex.jni;

import android.content.Context;

import com.newland.intelligent.jni.JniCmdInterface;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.conn.ConnDriver;
import com.newland.mtypex.conn.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens the link to the secure chip built into the Android POS the SDK runs on, through its native
 * command interface: each frame is handed to the chip with a send command (type 1), and the chip's
 * frames are read with a waiting receive command (type 2), which closing the link cancels. The chip
 * is one link for all: a link is closed only once its reader has stopped. The chip is always
 * there, so any connection parameters are taken.
 */
public class JniConnDriver implements ConnDriver {
	private static final int SEND = 1;
	private static final int RECEIVE = 2;
	/** The largest frame: a packet of 65535 bytes and its 5 framing bytes. */
	private static final int MAX_FRAME = 65540;
	/** How long closing waits for the reader to take the cancel. */
	private static final long CLOSE_WAIT_MS = 3000;

	@Override
	public boolean accept(DeviceConnParams params) {
		return true;
	}

	@Override
	public DeviceConnection connect(Context context, DeviceConnParams params, long timeoutMs) throws Exception {
		final JniCmdInterface jni = new JniCmdInterface();
		final ChipInput in = new ChipInput(jni);
		DeviceConnection conn = new DeviceConnection() {
			/**
			 * Cancels the reader's receive and waits until the reader has taken the cancel, so that no
			 * receive of this link is left to take the frames of the next one.
			 */
			@Override
			protected void closeLink() {
				// On the reader thread this would wait on its own latch. Once the latch is at zero
				// the receive is already over, so there is nothing left to cancel.
				if (Thread.currentThread() != in.reader && in.ended.getCount() > 0) {
					jni.jniMposLibCmdCancel(RECEIVE);
					try {
						// The wait is bounded, so close returns even if the native receive never
						// gives up.
						in.ended.await(CLOSE_WAIT_MS, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		conn.start(in, new OutputStream() {
			private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				frame.write(b);
			}

			@Override
			public void flush() {
				// Each flush hands the bytes written since the last flush to the chip as one
				// frame; bytes written without a flush are never sent.
				jni.jniMposLibCmd(frame.toByteArray(), SEND, new byte[0], new int[1]);
				frame.reset();
			}
		});
		return conn;
	}

	/** The chip's frames as a stream: it ends when a receive is cancelled. */
	private static class ChipInput extends InputStream {
		private final JniCmdInterface jni;
		private final byte[] frame = new byte[MAX_FRAME];
		private final int[] len = new int[1];
		private final CountDownLatch ended = new CountDownLatch(1);
		private volatile Thread reader;
		private int pos;

		ChipInput(JniCmdInterface jni) {
			this.jni = jni;
		}

		@Override
		public int read() {
			// Recorded so that closeLink can tell when it is running on the reader.
			reader = Thread.currentThread();
			// Loops because a receive may bring back an empty frame, which leaves nothing to
			// return yet.
			while (pos >= len[0]) {
				// A nonzero result, as after a cancel, ends the stream: the length is cleared and
				// the latch released so a waiting close returns.
				if (jni.jniMposLibCmd(new byte[0], RECEIVE, frame, len) != 0) {
					len[0] = 0;
					ended.countDown();
					return -1;
				}
				pos = 0;
			}
			return frame[pos++] & 0xff;
		}
	}
}
