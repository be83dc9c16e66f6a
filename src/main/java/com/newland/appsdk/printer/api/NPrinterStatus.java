/*
 * Lists the printer states that NPrinterModule.getStatus can report, each with a fixed English
 * sentence. toString returns that sentence instead of the constant name, so logging OUTOF_PAPER
 * prints "Out of paper.".
 */
package com.newland.appsdk.printer.api;

/**
 * 打印机状态描述
 *
 */
public enum NPrinterStatus {
    /** available */
    NORMAL("Printer is available."),

    /** out of paper */
    OUTOF_PAPER("Out of paper."),

    /** over heat */
    OVER_HEAT("Over heat."),

    /** low voltage */
    LOW_VOLTAGE("Low voltage."), 

    /** busy */
    BUSY("Printer is busy."),

    /** destroyed */
    DESTROYED("Printer is destroyed."),

    /** PPSERR */
    PPSERR("The printing roller is not in the correct position."),

    /** cutter_error */
    CUTTER_ERROR("The cutter is not work.");

    private String description;

    private NPrinterStatus(String description) {
        this.description = description;
    }
    
    /**
     * 返回描述
     */
    @Override
    public String toString() {
        return description;
    }
}
