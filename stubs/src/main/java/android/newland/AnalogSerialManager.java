/*
 * STAND-IN for the Android POS's USB serial system service ("AnalogSerial_service"), which cannot
 * be had here. It works the POS end of the stand-in USB serial line (standin.pinpad.SerialLine),
 * where a device stand-in (e.g. a pin pad) plugs in, as the UART3 stand-in does its line.
 */
package android.newland;

import standin.pinpad.SerialLine;

/**
 * The USB serial port: open, configure, read, write, close.
 */
public class AnalogSerialManager extends NLUART3Manager {

	public AnalogSerialManager() {
		super(SerialLine.usb(), "USB serial 1.0");
	}
}
