package com.newland.mtype.module.common.externalPin;

/**
 * Model of the external pinpad, chosen through setPinpadType.
 */
public enum ExternalPinpadType {
    /**
     * pp60
     */
    PP60,
    /**
     * sp10
     */
    SP10,
    /**
     * sp100 overseas
     */
    SP100_OVERSEAS
}
