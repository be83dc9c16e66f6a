/*
 * STAND-IN for the Android POS's camera barcode decoder (a system service of the POS firmware, not
 * available here). The camera sees the barcodes the test or example presents with present(code):
 * each scan gives the next one, as "S" followed by the code.
 */
package android.newland.scan;

import android.content.Context;
import android.view.SurfaceView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScanUtil {
	private static final BlockingQueue<String> presented = new LinkedBlockingQueue<String>();
	private volatile long timeoutMs = 60000;
	private volatile boolean released;

	/** Puts a barcode before the camera. */
	public static void present(String barcode) {
		presented.add(barcode);
	}

	public ScanUtil(Context context) {
	}

	public ScanUtil(Context context, SurfaceView surfaceView, int cameraId, boolean sound, int timeout, int flag) {
		this.timeoutMs = timeout;
	}

	/** Opens the camera for scanning with the given timeout in milliseconds; 1 when it is open. */
	public int init(int cameraId, int timeout, int mode, boolean sound) {
		this.timeoutMs = timeout;
		released = false;
		return 1;
	}

	/**
	 * Waits for a barcode: "S" and the code, or null when none came within the timeout or the
	 * scanner was released.
	 */
	public Object doScan() {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (!released && System.currentTimeMillis() < end) {
				String code = presented.poll(50, TimeUnit.MILLISECONDS);
				if (code != null) {
					return "S" + code;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** Closes the camera. */
	public void relese() {
		released = true;
	}
}
