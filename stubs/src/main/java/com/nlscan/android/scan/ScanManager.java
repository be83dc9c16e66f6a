/*
 * STAND-IN for the handheld's scanner service (a system service of the device, not available
 * here). The scanner reads what is before it when an app triggers it with the broadcast
 * "nlscan.action.SCANNER_TRIG", and sends the barcode in the broadcast ACTION_SEND_SCAN_RESULT
 * (extras SCAN_BARCODE1, SCAN_STATE "ok"). The test or example puts a barcode before it with
 * present(context, code); the next trigger reads it.
 */
package com.nlscan.android.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
		return instance;
	}

	/** Puts a barcode before the scanner of the apps on this context; the next trigger reads it. */
	public static synchronized void present(final Context context, String barcode) {
		presented.add(barcode);
		if (!services.containsKey(context)) {
			BroadcastReceiver service = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					String code = presented.poll();
					if (code != null) {
						context.sendBroadcast(new Intent(ACTION_SEND_SCAN_RESULT).putExtra("SCAN_BARCODE1", code)
								.putExtra("SCAN_STATE", "ok"));
					}
				}
			};
			context.registerReceiver(service, new IntentFilter(ACTION_TRIGGER));
			services.put(context, service);
		}
	}

	/** Turns a hardware trigger key on or off; the stand-in has no keys, so nothing changes. */
	public void setTriggerEnable(int trigger, boolean enable) {
	}

	/** Sets how scanned barcodes are handed to apps; the stand-in always broadcasts them. */
	public void setOutpuMode(int mode) {
	}
}
