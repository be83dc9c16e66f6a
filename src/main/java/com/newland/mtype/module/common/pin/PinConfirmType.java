package com.newland.mtype.module.common.pin;

/**
 * A parameter type of {@link K21Pininput}; no code in this SDK names its values.
 */
public enum PinConfirmType {
}
