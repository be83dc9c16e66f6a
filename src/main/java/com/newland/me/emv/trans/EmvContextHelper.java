package com.newland.me.emv.trans;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The terminal's transaction sequence counter (9F41) for the EMV kernel, kept in the
 * application's preferences so that it keeps counting across runs.
 */
public class EmvContextHelper {
	private static final String PREFERENCES = "emv_kernel", COUNTER = "tsc";
	private final SharedPreferences preferences;

	public EmvContextHelper(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The next counter value, from 1 (after 99999999: 1 again). */
	public synchronized int generate() {
		// The first call finds no value and returns 1. After 99999999 the value wraps: 99999999 %
		// 99999999 + 1 = 1.
		int next = preferences.getInt(COUNTER, 0) % 99999999 + 1;
		// commit writes before returning, so a value handed out is already stored and is not given
		// again after a restart.
		preferences.edit().putInt(COUNTER, next).commit();
		return next;
	}
}
