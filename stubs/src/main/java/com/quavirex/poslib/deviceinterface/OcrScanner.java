/*
 * STAND-IN for the scanner type of the application's POS library (outside code, not available
 * here): only its callback, which the terminal takes as a type.
 */
package com.quavirex.poslib.deviceinterface;

/**
 * A scanner of codes and text.
 */
public interface OcrScanner {

	/** What a scan reports to the application. */
	interface ScannerCallback {
	}
}
