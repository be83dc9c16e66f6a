/*
 * Defines printer failure codes, each holding an English message that toString returns instead of
 * the constant name.
 */
package com.newland.mtype.module.common.printer;

/**
 * 打印错误码定义
 * 
 */
public enum ErrorCode {
    FAILED("Print failed."), 
    PARAM_ERROR("Invalid parameter."),
    INVALID_FILE_PATH("Invalid file path."),
    BUSY("Printer is busy."),
    OUTOF_PAPER("Out of paper."),
    HEAT_LIMITED("Heat limit exceeded."),
    ABNORMAL_VOLTAGE("abnormal voltage."),
    DESTROYED("Printer is destroyed."),
    PPSERR("The printing roller is not in the correct position.");

    private String description;

    private ErrorCode(String description) {
        this.description = description;
    }

    /**
     * So OUTOF_PAPER prints as "Out of paper."; name() still gives the identifier.
     */
    @Override
    public String toString() {
        return description;
    }

}
