package com.newland.mtype.module.common.externaliccard;

/**
 * Extra settings of an APDU sent to an external IC card; no setting is defined yet, so callers
 * pass an instance or null.
 */
public class TransmitExtParams {
}
