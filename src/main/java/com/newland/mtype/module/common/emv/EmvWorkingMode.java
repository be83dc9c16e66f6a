package com.newland.mtype.module.common.emv;

/**
 * The electronic-cash working mode of the kernel.
 */
public interface EmvWorkingMode {
}
