package com.newland.me.module.pinpad;

import android.content.Context;

import com.newland.me.module.uart.Uart3Port;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;

import java.io.ByteArrayOutputStream;

/**
 * The framed serial link to an external pin pad on the POS's UART3 port.
 * <p>
 * Two frame forms travel on it. A command with a two-byte command code goes as STX, the length of
 * what follows up to ETX in 4 BCD digits, the code, '/', the data, ETX and the XOR of everything
 * from the length to ETX; the pad answers in the same form (its answer code, '/', then the
 * fields). A raw packet (no command code) goes as STX, its length in 2 bytes, the packet, the XOR
 * of the packet and ETX; the pad answers in the same form. The pad may also answer a single ACK
 * (06) or NAK (15). The host acknowledges an answer with ACK and aborts a pending operation of the
 * pad with CAN (18).
 */
public class PinpadChannel {
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final byte CAN = 0x18;
	/** The raw packet the pad answers with its version. */
	private static final byte[] VERSION_REQUEST = { 0x31, 0x10 };

	private final DeviceLogger logger = DeviceLoggerFactory.getLogger(PinpadChannel.class);
	private final Uart3Port port;
	private final Object writeLock = new Object();
	private int portType;
	private ExternalPinpadType pinpadType;

	private PinpadChannel(Uart3Port port) {
		this.port = port;
	}

	/** The link to the pin pad attached to the device, through the UART3 service of the context. */
	public static PinpadChannel create(BaseDevice device, Context context) {
		return new PinpadChannel(Uart3Port.getInstance(context));
	}

	/** A length as 2 bytes, high byte first. */
	public static byte[] lengthToBytes(int len) {
		return ISOUtils.intToBytes(len, 2, true);
	}

	/** {@link #lengthToBytes(int)}. */
	public static byte[] toBytes(int len) {
		return lengthToBytes(len);
	}

	/** {@link #lengthToBytes(int)}. */
	public static byte[] toLengthBytes(int len) {
		return lengthToBytes(len);
	}

	public void setPortType(int portType) {
		this.portType = portType;
	}

	public void setPinpadType(ExternalPinpadType pinpadType) {
		this.pinpadType = pinpadType;
	}

	/**
	 * Opens the port with the settings of the config; true when the serial service took them. The
	 * callers pass autoMatch false: the settings are used as given.
	 */
	public boolean open(PinpadPortConfig config, boolean autoMatch) {
		portType = config.getPortType();
		pinpadType = config.getPinpadType();
		int ret = port.setConfig(config.getBaudRate(), config.getFrameFormat());
		logger.debug("[open]:port " + portType + ", " + pinpadType + ", " + config.getBaudRate() + ": " + ret);
		return ret == 0;
	}

	/** {@link #open(PinpadPortConfig, boolean)}. */
	public boolean initPort(PinpadPortConfig config, boolean autoMatch) {
		return open(config, autoMatch);
	}

	/** The pad's version text, as it answers the version request. */
	public String getVersion() {
		byte[] v = transceive(VERSION_REQUEST, 5000);
		return v == null ? null : new String(v);
	}

	/**
	 * Sends a command and, when waitResponse is set, returns the pad's answer within timeoutMs: the
	 * content of its frame, or {0x06} for a bare ACK, {0x15} for a NAK. With a command code the
	 * command goes as a coded frame, without one (null) the data goes as a raw packet. Returns null
	 * without waiting, or when the port is not open; no answer in time raises
	 * ProcessTimeoutException.
	 */
	public byte[] transceive(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		// Null data goes as an empty raw packet. A coded frame needs a cmd of at least two bytes,
		// and only its first two are sent.
		byte[] frame = cmd != null ? codedFrame(cmd, data) : rawFrame(data == null ? new byte[0] : data);
		// Unread bytes are dropped first, so a stale answer or ACK is not taken as the answer to
		// this command.
		port.flushInput();
		if (!write(frame)) {
			return null;
		}
		// The answer is read in the form that was sent: coded for a coded command, raw for a raw
		// packet.
		return waitResponse ? readAnswer(cmd != null, timeoutMs) : null;
	}

	/** {@link #transceive(byte[], byte[], int, boolean)}. */
	public byte[] sendCommand(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		return transceive(cmd, data, timeoutMs, waitResponse);
	}

	/** {@link #transceive(byte[], byte[], int, boolean)}. */
	public byte[] send(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		return transceive(cmd, data, timeoutMs, waitResponse);
	}

	/** {@link #transceive(byte[], byte[], int, boolean)}. */
	public byte[] transmit(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		return transceive(cmd, data, timeoutMs, waitResponse);
	}

	/** {@link #transceive(byte[], byte[], int, boolean)}. */
	public byte[] exchange(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		return transceive(cmd, data, timeoutMs, waitResponse);
	}

	/** {@link #transceive(byte[], byte[], int, boolean)}. */
	public byte[] sendPacket(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		return transceive(cmd, data, timeoutMs, waitResponse);
	}

	/** {@link #transceive(byte[], byte[], int, boolean)}. */
	public byte[] sendAndReceive(byte[] cmd, byte[] data, int timeoutMs, boolean waitResponse) {
		return transceive(cmd, data, timeoutMs, waitResponse);
	}

	/**
	 * Sends a raw packet (nothing when it is empty) and returns the pad's next raw answer within
	 * timeoutMs, or {0x06}/{0x15} for a bare ACK/NAK; null when the port is not open; no answer in
	 * time raises ProcessTimeoutException.
	 */
	public byte[] transceive(byte[] packet, int timeoutMs) {
		// A null or empty packet sends nothing and only reads, with no input flush, so an answer
		// already buffered is still read; this lets a caller read on after a bare ACK.
		if (packet != null && packet.length > 0 && !write(rawFrame(packet))) {
			return null;
		}
		return readAnswer(false, timeoutMs);
	}

	/** {@link #transceive(byte[], int)}. */
	public byte[] receive(byte[] packet, int timeoutMs) {
		return transceive(packet, timeoutMs);
	}

	/** {@link #transceive(byte[], int)}. */
	public byte[] readResponse(byte[] packet, int timeoutMs) {
		return transceive(packet, timeoutMs);
	}

	/** Acknowledges the pad's answer (ACK). */
	public void sendAck() {
		write(new byte[] { ACK });
	}

	/** {@link #sendAck()}. */
	public void complete() {
		sendAck();
	}

	/** Ends an exchange: acknowledges the pad's answer. */
	public void reset() {
		sendAck();
	}

	/** {@link #reset()}. */
	public void clear() {
		sendAck();
	}

	/** {@link #reset()}. */
	public void flush() {
		sendAck();
	}

	/** {@link #reset()}. */
	public void terminate() {
		sendAck();
	}

	/** Aborts the pad's pending operation (CAN); the pad answers that operation as cancelled. */
	public void cancel() {
		write(new byte[] { CAN });
	}

	/** The data padded with 00 to whole 8-byte blocks; null for null. */
	public byte[] padData(byte[] data) {
		return pad(data, 8);
	}

	/** The data padded with 00 to whole 16-byte blocks; null for null. */
	public byte[] padDataSm4(byte[] data) {
		return pad(data, 16);
	}

	/** {@link #padData(byte[])}. */
	public byte[] padForDes(byte[] data) {
		return pad(data, 8);
	}

	/** {@link #padDataSm4(byte[])}. */
	public byte[] padForSm4(byte[] data) {
		return pad(data, 16);
	}

	/** {@link #padData(byte[])}. */
	public byte[] padTo8Bytes(byte[] data) {
		return pad(data, 8);
	}

	/** {@link #padDataSm4(byte[])}. */
	public byte[] padTo16Bytes(byte[] data) {
		return pad(data, 16);
	}

	/** {@link #padData(byte[])}. */
	public byte[] prepareData(byte[] data) {
		return pad(data, 8);
	}

	/** {@link #padDataSm4(byte[])}. */
	public byte[] prepareSm4Data(byte[] data) {
		return pad(data, 16);
	}

	/** {@link #padData(byte[])}. */
	public byte[] formatMacData(byte[] data) {
		return pad(data, 8);
	}

	/** {@link #padDataSm4(byte[])}. */
	public byte[] formatSm4MacData(byte[] data) {
		return pad(data, 16);
	}

	/** The bytes of a XORed with those of b, over the length of a. */
	public byte[] xor(byte[] a, byte[] b) {
		// b must be at least as long as a, or the loop throws ArrayIndexOutOfBoundsException;
		// extra bytes of b are ignored.
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	private static byte[] pad(byte[] data, int block) {
		if (data == null) {
			return null;
		}
		// Rounds up to a multiple of block: 10 bytes with block 8 give 16, 16 give 16 with no
		// extra block, and 0 give an empty array. The padding is the new array's zero default.
		int n = (data.length + block - 1) / block * block;
		byte[] r = new byte[n];
		System.arraycopy(data, 0, r, 0, data.length);
		return r;
	}

	private static byte[] codedFrame(byte[] cmd, byte[] data) {
		// n counts the two code bytes, '/' and the data. It goes as 4 BCD digits, so the data may
		// be at most 9996 bytes.
		int n = 3 + (data == null ? 0 : data.length);
		// STX, 2 length bytes, n bytes, ETX and the XOR. For 5 data bytes, n is 8, the length is
		// 00 08, the frame is 13 bytes, ETX sits at 11 and the XOR at 12.
		byte[] f = new byte[1 + 2 + n + 2];
		f[0] = STX;
		System.arraycopy(ISOUtils.intToBCD(n, 4, true), 0, f, 1, 2);
		f[3] = cmd[0];
		f[4] = cmd[1];
		f[5] = '/';
		if (data != null) {
			System.arraycopy(data, 0, f, 6, data.length);
		}
		f[3 + n] = ETX;
		// The XOR covers the length bytes through ETX (indexes 1 to 3 + n) but not STX; readAnswer
		// checks coded answers the same way.
		f[4 + n] = lrc(f, 1, 3 + n);
		return f;
	}

	private static byte[] rawFrame(byte[] packet) {
		byte[] f = new byte[1 + 2 + packet.length + 2];
		f[0] = STX;
		// The length is binary, high byte first, so a packet can be at most 65535 bytes; unlike a
		// coded frame, the length bytes are not in the XOR.
		System.arraycopy(lengthToBytes(packet.length), 0, f, 1, 2);
		System.arraycopy(packet, 0, f, 3, packet.length);
		// Here the XOR covers only the packet and comes before ETX. VERSION_REQUEST goes as 02 00
		// 02 31 10 21 03.
		f[3 + packet.length] = lrc(packet, 0, packet.length - 1);
		f[4 + packet.length] = ETX;
		return f;
	}

	/**
	 * XOR of b[from] through b[to], both inclusive; when to is below from the result is 0, as for
	 * an empty raw packet.
	 */
	private static byte lrc(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i <= to; i++) {
			x ^= b[i];
		}
		return x;
	}

	private boolean write(byte[] frame) {
		// Serializes writes so that an ACK or CAN from another thread never lands inside a frame.
		synchronized (writeLock) {
			logger.debug("[write]:" + ISOUtils.hexString(frame));
			// A short write counts as a failure, and the callers then return null without reading.
			return port.write(frame, 1000) == frame.length;
		}
	}

	/** Reads the pad's next answer: a bare ACK/NAK or one frame of the given form. */
	private byte[] readAnswer(boolean coded, int timeoutMs) {
		// One deadline covers both the wait for STX and the reading of the rest of the frame.
		long deadline = System.currentTimeMillis() + timeoutMs;
		byte[] one = new byte[1];
		while (true) {
			int left = (int) (deadline - System.currentTimeMillis());
			if (left <= 0) {
				throw new ProcessTimeoutException("no answer from the pin pad in " + timeoutMs + " ms");
			}
			// Any byte before a frame other than ACK, NAK or STX is skipped.
			int n = port.read(one, 1, left);
			// A negative read is taken as a port that is not open and gives null, not a timeout.
			if (n < 0) {
				return null;
			}
			if (n == 0) {
				continue;
			}
			// A bare ACK or NAK ends the read even when a frame follows it.
			if (one[0] == ACK || one[0] == NAK) {
				return new byte[] { one[0] };
			}
			if (one[0] == STX) {
				break;
			}
		}
		byte[] len = readExactly(2, deadline);
		// The same two bytes read differently: 00 12 is 12 for a coded answer (BCD) and 18 for a
		// raw one (binary).
		int n = coded ? ISOUtils.bcdToInt(len, 0, 4, true) : ISOUtils.bytesToInt(len, 0, 2, true);
		// Two more bytes follow the content: ETX then the XOR in coded frames, the XOR then ETX in
		// raw ones.
		byte[] rest = readExactly(n + 2, deadline);
		byte[] content = new byte[n];
		System.arraycopy(rest, 0, content, 0, n);
		logger.debug("[read]:" + ISOUtils.hexString(content));
		boolean ok;
		if (coded) {
			// Rebuilds length, content and ETX so the XOR is checked over the same bytes
			// codedFrame covers.
			byte[] checked = new byte[2 + n + 1];
			System.arraycopy(len, 0, checked, 0, 2);
			System.arraycopy(rest, 0, checked, 2, n + 1);
			ok = rest[n] == ETX && rest[n + 1] == lrc(checked, 0, checked.length - 1);
		} else {
			ok = rest[n + 1] == ETX && rest[n] == lrc(content, 0, n - 1);
		}
		// A failed check gives null rather than an exception.
		if (!ok) {
			logger.error("[read]:bad frame check");
			return null;
		}
		return content;
	}

	private byte[] readExactly(int count, long deadline) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[count];
		while (out.size() < count) {
			// Each read waits at least 1 s, even past the deadline, so a frame already under way
			// can finish.
			int left = (int) Math.max(deadline - System.currentTimeMillis(), 1000);
			int n = port.read(buf, count - out.size(), left);
			// A read that yields nothing, or fails, partway through a frame raises a timeout.
			if (n <= 0) {
				throw new ProcessTimeoutException("pin pad frame cut off");
			}
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
