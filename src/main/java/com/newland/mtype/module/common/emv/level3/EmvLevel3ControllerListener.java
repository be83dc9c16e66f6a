package com.newland.mtype.module.common.emv.level3;

/**
 * Receives the steps of an EMV transaction run by the level-3 flow.
 */
public interface EmvLevel3ControllerListener {
}
