/*
 * STAND-IN for the handheld's scanner service (a system service of the device, not available
 * here). It runs in the application from the first getInstance() or present(). The scanner reads
 * what is before it when an app triggers it with the broadcast "nlscan.action.SCANNER_TRIG", or
 * what is put before it until the trigger's time (extra SCAN_TIMEOUT, seconds) runs out, and sends
 * the barcode in the broadcast ACTION_SEND_SCAN_RESULT (extras SCAN_BARCODE1, SCAN_STATE "ok");
 * with nothing before it by then, the same broadcast with SCAN_STATE "fail". The test or example
 * puts a barcode before it with present(context, code).
 */
package com.nlscan.android.scan;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScanManager {
	public static final String ACTION_SEND_SCAN_RESULT = "nlscan.action.SCANNER_RESULT";
	private static final String ACTION_TRIGGER = "nlscan.action.SCANNER_TRIG";
	private static final ScanManager instance = new ScanManager();
	private static final Map<Context, BroadcastReceiver> services = new HashMap<Context, BroadcastReceiver>();
	private static final ConcurrentLinkedQueue<String> presented = new ConcurrentLinkedQueue<String>();

	public static ScanManager getInstance() {
		start(ActivityThread.currentApplication());
		return instance;
	}

	/** Puts a barcode before the scanner of the apps on this context; the next trigger reads it. */
	public static void present(Context context, String barcode) {
		presented.add(barcode);
		start(context);
	}

	private static synchronized void start(final Context context) {
		if (context == null || services.containsKey(context)) {
			return;
		}
		BroadcastReceiver service = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (!presented.isEmpty()) {
					context.sendBroadcast(result(presented.poll()));
					return;
				}
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						context.sendBroadcast(result(presented.poll()));
					}
				}, intent.getIntExtra("SCAN_TIMEOUT", 0) * 1000L);
			}
		};
		context.registerReceiver(service, new IntentFilter(ACTION_TRIGGER));
		services.put(context, service);
	}

	/** The result broadcast of a read barcode; of a failed read when code is null. */
	private static Intent result(String code) {
		Intent intent = new Intent(ACTION_SEND_SCAN_RESULT).putExtra("SCAN_STATE", code != null ? "ok" : "fail");
		return code != null ? intent.putExtra("SCAN_BARCODE1", code) : intent;
	}

	/** Turns a hardware trigger key on or off; the stand-in has no keys, so nothing changes. */
	public void setTriggerEnable(int trigger, boolean enable) {
	}

	/** Sets how scanned barcodes are handed to apps; the stand-in always broadcasts them. */
	public void setOutpuMode(int mode) {
	}
}
