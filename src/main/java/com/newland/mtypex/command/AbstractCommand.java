package com.newland.mtypex.command;

import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.conn.CommandChannel;
import com.newland.mtypex.packet.AbstractResponse;
import com.newland.mtypex.packet.CommandDef;
import com.newland.mtypex.packet.CommandPacket;
import com.newland.mtypex.packet.PacketFields;

import java.lang.reflect.Constructor;

/**
 * A command to the device. Its class carries the command code and answer class in a
 * {@link CommandDef} (or {@link CommandPacket}); its request packet is the code followed by its
 * {@link com.newland.mtypex.packet.PacketField}s.
 *
 * @param <R> the answer the command decodes to
 */
public abstract class AbstractCommand<R extends AbstractResponse> implements CancelableCommand,
		com.newland.mtypex.request.CancelableCommand, com.newland.mtypex.request.CancelableRequest {
	/**
	 * volatile, so a cancel from another thread sees the channel set by the sending thread.
	 */
	private volatile CommandChannel channel;
	private volatile boolean canceled;

	protected AbstractCommand() {
	}

	public byte[] getCode() {
		CommandDef def = getClass().getAnnotation(CommandDef.class);
		// CommandDef wins when both annotations are present. A class with neither throws
		// NullPointerException.
		int[] code = def != null ? def.code() : getClass().getAnnotation(CommandPacket.class).code();
		byte[] b = new byte[code.length];
		for (int i = 0; i < code.length; i++) {
			// Only the low byte of each int is kept, so 0x1A2 becomes 0xA2.
			b[i] = (byte) code[i];
		}
		return b;
	}

	/** The key under which the device answers this command: its code in hex. */
	public String getCodeKey() {
		// Commands with the same code share a key, so only one of them waits on a channel at a
		// time.
		return ISOUtils.hexString(getCode());
	}

	/** The request packet: code, then fields. */
	public byte[] pack() {
		byte[] code = getCode();
		byte[] fields = PacketFields.encode(this);
		byte[] packet = new byte[code.length + fields.length];
		System.arraycopy(code, 0, packet, 0, code.length);
		System.arraycopy(fields, 0, packet, code.length, fields.length);
		return packet;
	}

	/**
	 * The class of the answer with this answer code; a command whose device answers an error with a
	 * packet of another form gives that form's class here.
	 */
	protected Class<? extends AbstractResponse> getResponseClass(String responseCode) {
		CommandDef def = getClass().getAnnotation(CommandDef.class);
		return def != null ? def.response() : getClass().getAnnotation(CommandPacket.class).responseClass();
	}

	/** Decodes an answer packet: code, two-character answer code, fields. */
	public AbstractResponse unpack(byte[] packet) {
		int codeLen = getCode().length;
		// The answer code is the two bytes after the command code, decoded with the platform
		// charset. A packet shorter than the code plus 2 throws.
		String responseCode = new String(packet, codeLen, 2);
		try {
			Class<? extends AbstractResponse> type = getResponseClass(responseCode);
			if (type == AbstractResponse.class) {
				// A command that declares the base class gets EmptyResponse, so the base class
				// itself is never instantiated.
				type = EmptyResponse.class;
			}
			Constructor<? extends AbstractResponse> ctor = type.getDeclaredConstructor();
			// This lets answer classes keep a private no-argument constructor.
			ctor.setAccessible(true);
			AbstractResponse r = ctor.newInstance();
			r.setResponseCode(responseCode);
			if (r.isSuccess()) {
				// Fields are decoded only for a success; an error answer carries just its code.
				// With a 2-byte code, the fields start at offset 4.
				r.unpack(packet, codeLen + 2, packet.length - codeLen - 2);
			}
			return r;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create the answer of " + getClass().getName(), e);
		}
	}

	/**
	 * True for an answer that only reports progress (a key pressed ...): it goes to the listener of
	 * an asynchronous command, and the command goes on waiting for its final answer.
	 */
	public boolean isNotification(AbstractResponse response) {
		// Every answer counts as final unless a subclass overrides this.
		return false;
	}

	/** Set by the channel that sends the command, so that {@link #cancel()} reaches it. */
	public void setChannel(CommandChannel channel) {
		this.channel = channel;
	}

	/** True once the caller cancelled the command. */
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void cancel() {
		// The flag is set before the channel is told, so a caller that gets null after cancelling
		// sees isCanceled() true and gets no timeout exception.
		canceled = true;
		CommandChannel c = channel;
		if (c != null) {
			c.cancel(this);
		}
	}

	@Override
	public void cancel(int reason) {
		// The reason is ignored.
		cancel();
	}

	/** The answer of a command whose answer has no fields. */
	public static class EmptyResponse extends AbstractResponse {
	}
}
