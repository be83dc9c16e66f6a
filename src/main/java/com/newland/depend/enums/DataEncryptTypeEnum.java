package com.newland.depend.enums;

/** How the card data and PIN of a read are encrypted: master/session keys or DUKPT. */
public enum DataEncryptTypeEnum {
	/**
	 * Under DUKPT each use derives a new key, so a KSN comes back with the result.
	 */
	MKSK, DUKPT
}
