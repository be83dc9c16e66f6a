/*
 * Keeps one driver instance in a static field, shared by every LormeZaController object. Each
 * constructor call first calls a() on any existing instance, then replaces it with the one
 * returned by d.a for the given context and listener. Every overridden method forwards to that
 * current instance when it exists, and otherwise does nothing or returns a default.
 */
package com.lormeza.driver;

import android.content.Context;

import com.newland.c.d;

public final class LormeZaController extends d {
	/**
	 * Each constant carries a fixed code from 1 to 4, which getDecode returns.
	 */
	public static enum DecodeError {
		DECODE_SWIPE_FAIL(1), DECODE_CRC_ERROR(2), DECODE_COMM_ERROR(3), DECODE_UNKNOWN_ERROR(
				4);

		private int decode;

		private DecodeError(int decode) {
			this.decode = decode;
		}

		public int getDecode() {
			return decode;
		}
	}

	public static interface DriverListener {
		void onOpen();

		void onClose();

		void onMessage(String msg);

		void onSwipeStart();

		void onSwipeEnd();

		void onCancel();

		void onFailure(int status, String msg);

		void onStateChanged(int state);

		void onDecodeError(LormeZaController.DecodeError error);

		void onDataReceived(byte[] track, int len);
	}

	public static enum DriverStatus {
		STATUS_IDLE(1), STATUS_WAIT_DEVICE(2), STATUS_DETECTING(3), STATUS_READY(
				4);

		private int state;

		private DriverStatus(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}

	private static d driver = null;

	public LormeZaController(Context context, DriverListener listener) {
		if (driver != null)
			driver.a();
		driver = d.a(context, listener);
	}

	@Override
	public void a() {
		if (driver != null)
			driver.a();
		// Cleared after a() so later calls fall back to the null defaults until a new controller
		// is constructed.
		driver = null;
	}

	@Override
	public DriverStatus b() {
		if (driver != null) {
			return driver.b();
		}
		// With no instance, it reports STATUS_IDLE instead of returning null.
		return DriverStatus.STATUS_IDLE;
	}

	@Override
	public void c() {
		if (driver != null)
			driver.c();
	}

	@Override
	public void d() {
		if (driver != null)
			driver.d();
	}

	@Override
	public boolean e() {
		if (driver != null) {
			return driver.e();
		}
		return false;
	}

	@Override
	public void a(int timeout) {
		if (driver != null)
			driver.a(timeout);
	}

	@Override
	public boolean a(byte[] cmd) {
		if (driver != null) {
			return driver.a(cmd);
		}
		return false;
	}
}
