package com.newland.mtype.module.common.scanner;

/**
 * This instance is the configuration object for the scanning mode
 */
public class ScanConfig {
    /**
     * Enable/disable scan start/stop capability
     */
    private StartStopCapability startStopCapability;

    /**
     * A new config starts with start/stop capability ENABLE, so it stays enabled unless it is
     * explicitly set to DISENABLE.
     */
    public ScanConfig() {
        startStopCapability = StartStopCapability.ENABLE;
    }

    /**
     * Get the scan start/stop capability
     *
     * @return scan start/stop capability
     */
    public StartStopCapability getStartStopCapability() {
        return startStopCapability;
    }

    /**
     * Set the scan start/stop capability
     *
     * @param startStopCapability scan start/stop capability
     */
    public void setStartStopCapability(StartStopCapability startStopCapability) {
        // The value is stored as given with no null check, so getStartStopCapability can return
        // null afterwards.
        this.startStopCapability = startStopCapability;
    }

}
