package com.newland.mtype.module.common.emv.level2;

/**
 * {@link EmvLevel2ControllerExtListener} under the name some applications implement.
 */
public interface EmvFinalAppSelectListener extends EmvLevel2ControllerExtListener {
}
