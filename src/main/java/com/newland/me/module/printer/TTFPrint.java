package com.newland.me.module.printer;

import com.newland.me.ConnUtils;
import com.newland.mtype.Device;
import com.newland.mtype.ModuleType;
import com.newland.mtype.common.Const;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;

import java.util.concurrent.TimeUnit;

/**
 * The script print engine: prints a script, given in UTF-8, on the printer of the connected
 * device (the one {@link ConnUtils#getDeviceManager()} hands out), which runs the script in the
 * device charset. It answers like a native engine, with a code: 0 printed, -6 bad data, -7 any
 * other failure (also: no device connected), and for a printer fault its status bit: 0x02 out of
 * paper, 0x04 over temperature, 0x08 busy, 0x70 printer destroyed, 0x800 roller out of place.
 */
public class TTFPrint {
	private static final TTFPrint INSTANCE = new TTFPrint();

	private TTFPrint() {
	}

	public static TTFPrint getInstance() {
		return INSTANCE;
	}

	/**
	 * Prints the first {@code len} bytes of the UTF-8 script, waiting up to 60 s for the printer.
	 *
	 * @param mode the print mode; the printer has one, print at once
	 * @return the engine code described on the class
	 */
	public int PrintScipt(byte[] script, int len, int mode) {
		try {
			Device device = ConnUtils.getDeviceManager().getDevice();
			if (device == null) {
				return -7;
			}
			// The cast assumes COMMON_PRINTER yields a Printer; a null module fails at the print
			// call and answers -7.
			Printer printer = (Printer) device.getStandardModule(ModuleType.COMMON_PRINTER);
			// len must not exceed script.length. The bytes are decoded as UTF-8 and re-encoded in
			// the device charset.
			byte[] data = new String(script, 0, len, "UTF-8").getBytes(Const.DEFAULT_CHARSET);
			return code(printer.printByScript(PrintContext.defaultContext(), data, 60, TimeUnit.SECONDS));
		} catch (Exception e) {
			// Any exception, such as a len past the array, answers -7.
			return -7;
		}
	}

	private static int code(PrinterResult result) {
		switch (result) {
		case SUCCESS:
			return 0;
		case DATA_ERROR:
			return -6;
		case OUTOF_PAPER:
			return 0x02;
		case HEAT_LIMITED:
			return 0x04;
		case BUSY:
			return 0x08;
		case DESTROYED:
			return 0x70;
		case PPSERR:
			return 0x800;
		// Results that have no code of their own answer -7.
		default:
			return -7;
		}
	}
}
