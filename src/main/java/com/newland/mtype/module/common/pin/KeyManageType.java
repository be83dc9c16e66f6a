package com.newland.mtype.module.common.pin;

/**
 * How the keys used for a PIN, MAC or track encryption are managed.
 */
public enum KeyManageType {
	/** master key / session key, 3DES */
	MKSK,
	/** derived unique key per transaction */
	DUKPT,
	/** master key / session key, SM4 */
	SM4,
	/** master key / session key, AES */
	MKSK_AES
}
