/*
 * STAND-IN for the printer states of the application's POS library (outside code, not available
 * here).
 */
package com.quavirex.poslib.deviceinterface.printer;

/**
 * The state of the printer.
 */
public enum PrinterState {
	NO_PRINTER_FOUND
}
