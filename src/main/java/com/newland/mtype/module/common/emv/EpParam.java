package com.newland.mtype.module.common.emv;

/**
 * Terminal parameters given outside the EMV tag set.
 */
public interface EpParam {
}
