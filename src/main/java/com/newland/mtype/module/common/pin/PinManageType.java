package com.newland.mtype.module.common.pin;

/**
 * How the PIN and MAC keys an application names are managed.
 */
public enum PinManageType {
	/**
	 * Only two schemes here, unlike KeyManageType, which also has SM4 and AES.
	 */
	MKSK, DUKPT
}
