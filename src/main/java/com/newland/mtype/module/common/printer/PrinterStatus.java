/*
 * Printer state returned by getStatus; the four states other than NORMAL use the same labels as
 * the matching PrinterResult constants.
 */
package com.newland.mtype.module.common.printer;

public enum PrinterStatus {

	NORMAL("正常 Normal"),

	OUTOF_PAPER("缺纸Out of paper"),

	HEAT_LIMITED("超温Heat limit exceeded"),

	FLASH_READWRITE_ERROR("闪存读写错误Flash read-write error"),

	BUSY("打印机忙Printer is busy");

	private String description;

	private PrinterStatus(String description) {
		this.description = description;
	}

	public String toString() {
		return this.description;
	}
}
