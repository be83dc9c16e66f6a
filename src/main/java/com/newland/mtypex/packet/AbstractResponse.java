package com.newland.mtypex.packet;

import com.newland.mtypex.command.CommandResponse;

/**
 * An answer decoded from the device: its answer code ("00" is success) and its
 * {@link PacketField}s. An answer that never came, because the caller cancelled the command or the
 * time ran out, is stood for by {@link #canceled()} and {@link #timeout()}.
 */
public abstract class AbstractResponse implements CommandResponse, com.newland.mtypex.response.CommandResponse,
		com.newland.mtypex.command.DeviceResponse, com.newland.mtypex.message.DeviceResponse,
		com.newland.mtypex.protocol.DeviceResponse {
	/**
	 * These share the code field with device answer codes, so isSuccess is false for a local
	 * state.
	 */
	private static final String CANCELED = "canceled";
	private static final String TIMEOUT = "timeout";

	private String responseCode;

	@Override
	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	/** True when the device answered with success; a response class for an error answer says true too. */
	public boolean isSuccess() {
		return "00".equals(responseCode);
	}

	public boolean isCanceled() {
		return CANCELED.equals(responseCode);
	}

	public boolean isTimeout() {
		return TIMEOUT.equals(responseCode);
	}

	/** Fills the fields from the packet bytes that follow the answer code. */
	public void unpack(byte[] data, int offset, int len) {
		// Fields not reached by the data keep their current values.
		PacketFields.decode(this, data, offset, len);
	}

	public static AbstractResponse canceled() {
		return local(CANCELED);
	}

	public static AbstractResponse timeout() {
		return local(TIMEOUT);
	}

	private static AbstractResponse local(String state) {
		// Each call builds a new instance, so a caller changing its code affects no other
		// response.
		AbstractResponse r = new AbstractResponse() {
		};
		r.responseCode = state;
		return r;
	}
}
