package com.newland.mtype.module.common.pin;

/**
 * A parameter or result type of {@link K21Pininput}; no code in this SDK reads or builds it.
 */
public class KeyboardRandom {
}
