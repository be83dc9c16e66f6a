package com.newland.mtype.module.common.printer;

/**
 * The script helper a printer hands out for a given Android context
 * ({@link Printer#getPrintScriptUtil}).
 */
public interface PrintScriptUtil {
}
