/*
 * Outcomes reported by the print methods: success, data parsing errors, hardware faults such as
 * paper, heat, flash or roller problems, and MAC or key errors. Each constant carries a bilingual
 * label.
 */
package com.newland.mtype.module.common.printer;

public enum PrinterResult {

	SUCCESS("打印成功Printing is a success"),

	DATA_ERROR("打印数据解析错误Printing data parse error"),

	GENERAL_ERROR("通用错误General error"),

	OUTOF_PAPER("缺纸Out of paper"),

	HEAT_LIMITED("超温Heat limit exceeded"),

	FLASH_READWRITE_ERROR("闪存读写错误Flash read-write error"),

	BUSY("打印机忙Printer is busy"),

	MAC_ERROR(" MAC校验错误MAC check error"),

	ALGORITHM_ERROR("错误算法标识Algorithm symbol error"),

	KEY_ERROR("错误密钥ID Key ID error"),

	KEY_LENGTH_ERROR("错误工作密钥长度 Working key length error"),

	DESTROYED("打印机损坏Printer is destroyed"),

	PPSERR("胶辊未到位The printing roller is not in the correct position"),

	INVALID_FILE_PATH("文件路径无效Invalid file path");

	private String description;

	private PrinterResult(String description) {
		this.description = description;
	}

	/**
	 * Returns the label instead of the constant name, so branch on the constant itself or on
	 * name() rather than on this text.
	 */
	public String toString() {
		return this.description;
	}

}
