package com.newland.appsdk.printer.api;

/**
 * Why a print job failed ({@link NPrintListener#onError}).
 */
public enum NPrintErrorCode {
    /** failed for another reason */
    FAILED("Print failed."),

    /** the printer could not read the data */
    PARAM_ERROR("Invalid parameter."),

    /** out of paper */
    OUTOF_PAPER("Out of paper."),

    /** over heat */
    OVER_HEAT("Over heat."),

    /** busy */
    BUSY("Printer is busy."),

    /** destroyed */
    DESTROYED("Printer is destroyed."),

    /** PPSERR */
    PPSERR("The printing roller is not in the correct position."),

    /** the paper was not cut */
    CUTTER_ERROR("The paper was not cut.");

    /**
     * toString returns this description, and InternalPrinterModule passes it as the message to
     * onError.
     */
    private final String description;

    private NPrintErrorCode(String description) {
        this.description = description;
    }

    /** The description. */
    @Override
    public String toString() {
        return description;
    }
}
