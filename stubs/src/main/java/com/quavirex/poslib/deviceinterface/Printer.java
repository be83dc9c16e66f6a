/*
 * STAND-IN for the printer type of the application's POS library (outside code, not available
 * here): only its callback.
 */
package com.quavirex.poslib.deviceinterface;

import com.quavirex.poslib.deviceinterface.printer.PrinterState;

/**
 * A receipt printer.
 */
public interface Printer {

	/** What a print job reports to the application. */
	interface PrinterCallback {
		void onNotifyPrinterStatus(PrinterState printerState);
	}
}
