package com.newland.decoder;

import android.content.Context;

import com.elvodex.reader.SwipeDecoder;

/**
 * The audio-jack swipe decoder: a reader plugged into the phone's audio jack, reporting to a
 * {@link SwipeDecoder.DecodeListener}. {@link #create(Context, SwipeDecoder.DecodeListener)} makes
 * the decoder of the reader; that decoder, which records and decodes the jack's signal, is outside
 * code not in the source, and the build takes its stand-in.
 */
public abstract class AbstractDecoder {

	/** The decoder of the reader in the audio jack, reporting to the listener. */
	public static AbstractDecoder create(Context context, SwipeDecoder.DecodeListener listener) {
		// Each call makes a new decoder for the given listener; nothing here keeps or shares one
		// between calls.
		return new standin.audiojack.JackDecoder(context, listener);
	}

	public abstract void release();

	public abstract void setEnabled(boolean enabled);

	public abstract boolean isRunning();

	public abstract SwipeDecoder.DecoderState getState();

	public abstract void start();

	public abstract void stop();

	public abstract boolean isReady();

	public abstract void setParameter(int value);

	public abstract boolean send(byte[] data);
}
