package com.newland.mtypex.conn;

/**
 * The handshake a driver makes on a new link, and its timing.
 */
public interface Connector {

	/**
	 * The driver calls receive right after this, once for each try.
	 */
	void send(CommandChannel channel) throws Exception;

	/** The device's status after the handshake, or -1 when it did not answer. */
	int receive(CommandChannel channel) throws Exception;

	boolean isRetryEnabled();

	boolean isFlushEnabled();

	long getConnectTimeout();

	long getReceiveTimeout();

	long getSendTimeout();

	long getReadInterval();

	/**
	 * This is read only when isRetryEnabled() is true. A count below one still gives one try.
	 */
	int getRetryCount();
}
