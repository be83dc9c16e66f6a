package com.newland.c;

import android.content.Context;

import com.lormeza.driver.LormeZaController;

/**
 * The audio-jack swiper driver: a reader plugged into the phone's audio jack, reporting to a
 * {@link LormeZaController.DriverListener}. {@link #a(Context, LormeZaController.DriverListener)}
 * makes the driver of the reader; that driver, which records and decodes the jack's signal, is
 * outside code not in the source, and the build takes its stand-in.
 */
public abstract class d {

	/** The driver of the reader in the audio jack, reporting to the listener. */
	public static d a(Context context, LormeZaController.DriverListener listener) {
		// Each call makes a new driver for the given listener; nothing here keeps or shares one
		// between calls.
		return new standin.audiojack.JackDriver(context, listener);
	}

	public abstract void a();

	public abstract LormeZaController.DriverStatus b();

	public abstract void c();

	public abstract void d();

	public abstract boolean e();

	public abstract void a(int timeout);

	public abstract boolean a(byte[] cmd);
}
