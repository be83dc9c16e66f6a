/*
 * STAND-IN for the base class of a Bluetooth card terminal in the application's POS library (the
 * library is outside code, not available here). It holds only what the library calls on a
 * terminal: an EMV transaction, printing and scanning, and the names of the devices it accepts.
 */
package com.quavirex.poslib.deviceinterface.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.EmvCardReader;
import com.quavirex.poslib.deviceinterface.OcrScanner;
import com.quavirex.poslib.deviceinterface.Printer;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;

import java.util.List;

/**
 * A card terminal reached over Bluetooth, as the POS library drives it.
 */
public abstract class BluetoothMposDevice {

	/** A terminal used from the given activity. */
	public BluetoothMposDevice(Activity activity) {
	}

	/** Prints the items; the callback gets the printer's state. */
	public abstract void print(List<Printable> printables, Printer.PrinterCallback printerCallback);

	public abstract PrinterState getPrinterStatus();

	/**
	 * Runs an EMV transaction on the terminal for the amounts (minor units); the callback gets the
	 * states and the card to authorize online.
	 */
	public abstract void beginEMVTransaction(BluetoothDevice bluetoothDevice, long amount, long additionalAmount,
			EmvTransactionType transactionType, EmvCardReader.EmvCallback emvCallback);

	/** As {@link #beginEMVTransaction}, reporting to the callback given before. */
	protected abstract void beginEMVTransaction2(BluetoothDevice bluetoothDevice, long amount, long additionalAmount,
			EmvTransactionType transactionType);

	public abstract void startScan(boolean continueScanning, boolean flashLightOn, OcrScanner.ScannerCallback scannerCallback);

	public abstract void stopScan();

	/** The Bluetooth names of the terminals this device class drives. */
	public abstract List<String> allowedDevices();
}
