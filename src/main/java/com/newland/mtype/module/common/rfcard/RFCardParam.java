package com.newland.mtype.module.common.rfcard;

/**
 * The settings of a contactless power-on given as one object.
 */
public class RFCardParam {
}
