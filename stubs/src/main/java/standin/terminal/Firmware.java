package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * STAND-IN for the terminal's firmware loader (part of the card terminal, which is not rebuilt).
 * It answers the update command 1D09: stage (00 start, 01 updating, 02 end) and a chunk (2-byte
 * length); START begins a new image with its chunk, UPDATING adds its chunk, and both answer the
 * SHA-1 of the chunk as received (1-byte length, 20 bytes); END takes the image received as the
 * terminal's new firmware and answers no fields. For the tests, {@link #corruptNextChunk()} spoils
 * the next chunk on its way in, as a bad link would.
 */
public class Firmware {
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] image;
	private boolean corruptNext;

	public Firmware(Terminal terminal) {
		terminal.on(0x1D09, this::update);
	}

	/** The firmware image the last update ended with; null before any. */
	public synchronized byte[] getImage() {
		return image == null ? null : image.clone();
	}

	/** Flips every bit of the first byte of the next chunk received. */
	public synchronized void corruptNextChunk() {
		corruptNext = true;
	}

	private synchronized byte[] update(byte[] f) throws Terminal.TerminalError {
		int stage = f[0];
		byte[] chunk = Arrays.copyOfRange(f, 3, 3 + ((f[1] & 0xff) << 8 | f[2] & 0xff));
		if (stage == 2) {
			image = received.toByteArray();
			received.reset();
			return new byte[0];
		} else if (stage != 0 && stage != 1) {
			throw new Terminal.TerminalError("02");
		}
		if (stage == 0) {
			received.reset();
		}
		if (corruptNext && chunk.length > 0) {
			chunk[0] ^= 0xFF;
			corruptNext = false;
		}
		received.write(chunk, 0, chunk.length);
		try {
			byte[] sha = MessageDigest.getInstance("SHA-1").digest(chunk);
			byte[] out = new byte[1 + sha.length];
			out[0] = (byte) sha.length;
			System.arraycopy(sha, 0, out, 1, sha.length);
			return out;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
