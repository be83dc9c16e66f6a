package com.newland.mtype.module.common.scanner;

import com.newland.mtype.Module;

/**
 * The barcode scanner module: hands out the device's barcode scanners by name.
 */
public interface BarcodeScannerManager extends Module {

	/** The scanner of that name ("DEFAULT_SCANNER"), or null when the device has none by it. */
	BarcodeScanner getBarcodeScanner(String name);

	/** The device's default scanner. */
	BarcodeScanner getDefault();
}
