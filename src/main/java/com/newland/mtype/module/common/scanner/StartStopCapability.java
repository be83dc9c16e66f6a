package com.newland.mtype.module.common.scanner;

/**
 * Enable/disable scan start/stop capability
 */
public enum StartStopCapability {
    /**
     * The scan start/stop capability
     */
    ENABLE,
    /**
     * The scan start/stop capability is disable
     */
    DISENABLE
}
