package com.newland.me.module.printer;

import android.content.Context;

import com.newland.mtype.module.common.printer.PrintScriptUtil;
import com.newland.mtype.module.common.printer.Printer;

/**
 * The script helper of a printer, bound to the printer and the Android context it was asked for.
 */
public class PrintScriptHelper implements PrintScriptUtil {
	private final Printer printer;
	private final Context context;

	private PrintScriptHelper(Printer printer, Context context) {
		this.printer = printer;
		this.context = context;
	}

	/**
	 * Each call builds a new helper; nothing is checked or cached for the printer or context.
	 */
	public static PrintScriptHelper create(Printer printer, Context context) {
		return new PrintScriptHelper(printer, context);
	}
}
