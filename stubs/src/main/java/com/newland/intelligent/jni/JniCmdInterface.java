/*
 * STAND-IN for the Android POS's native link to its built-in secure chip (JNI, not available
 * here). The chip is the terminal stand-in, attached with attach(Terminal): the frames the SDK
 * sends (type 1) go to the terminal's input, and each read (type 2) waits for the next frame the
 * terminal answers (cancelling type 2 releases the wait). Without an attached terminal every
 * command answers -1.
 */
package com.newland.intelligent.jni;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.terminal.PosChip;
import standin.terminal.Terminal;

public class JniCmdInterface {
	/** Command type: hand a frame to the chip. */
	static final int SEND = 1;
	/** Command type: wait for the chip's next frame. */
	static final int RECEIVE = 2;
	private static final byte[] RELEASE = new byte[0];

	private static volatile Chip chip;

	/**
	 * Puts the terminal behind the chip link, with the parts only the POS's chip has; a link
	 * attached before is dropped.
	 */
	public static PosChip attach(Terminal terminal) {
		Chip old = chip;
		if (old != null) {
			old.toSdk.add(RELEASE);
		}
		PosChip parts = new PosChip(terminal);
		Chip c = new Chip();
		terminal.attach(c.in(), c.out());
		chip = c;
		return parts;
	}

	/**
	 * Sends a command of the given type to the chip; the answer goes to out and its length to
	 * outLen[0]. Returns 0, or -1 when no chip answers (none attached, or the wait was cancelled).
	 */
	public int jniMposLibCmd(byte[] cmd, int type, byte[] out, int[] outLen) {
		Chip c = chip;
		if (c == null) {
			return -1;
		}
		if (type == SEND) {
			c.toChip.add(cmd.clone());
			outLen[0] = 0;
			return 0;
		}
		if (type == RECEIVE) {
			byte[] frame;
			try {
				frame = c.toSdk.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
			if (frame == RELEASE) {
				return -1;
			}
			System.arraycopy(frame, 0, out, 0, frame.length);
			outLen[0] = frame.length;
			return 0;
		}
		return -1;
	}

	/** Stops the chip's pending command of the given type. */
	public int jniMposLibCmdCancel(int type) {
		Chip c = chip;
		if (c == null || type != RECEIVE) {
			return -1;
		}
		c.toSdk.add(RELEASE);
		return 0;
	}

	/** The two directions of the link, as queues of frames. */
	private static class Chip {
		final BlockingQueue<byte[]> toChip = new LinkedBlockingQueue<byte[]>();
		final BlockingQueue<byte[]> toSdk = new LinkedBlockingQueue<byte[]>();

		InputStream in() {
			return new InputStream() {
				private byte[] frame = new byte[0];
				private int pos;

				@Override
				public int read() {
					while (pos >= frame.length) {
						try {
							frame = toChip.take();
						} catch (InterruptedException e) {
							return -1;
						}
						pos = 0;
					}
					return frame[pos++] & 0xff;
				}
			};
		}

		OutputStream out() {
			return new OutputStream() {
				@Override
				public void write(int b) {
					toSdk.add(new byte[] { (byte) b });
				}

				@Override
				public void write(byte[] b, int off, int len) {
					byte[] f = new byte[len];
					System.arraycopy(b, off, f, 0, len);
					toSdk.add(f);
				}
			};
		}
	}
}
