package com.newland.mtype.module.common.swiper;

import com.newland.mtype.module.common.pin.KeyManageType;

/**
 * How the terminal encrypts the magnetic tracks it reads; callers that hold the algorithm's name
 * (such as "BY_UNIONPAY_MODEL") get it with {@link #valueOf(String)}.
 */
public enum MSDAlgorithm {
	/** the track key is a master/session (3DES) working key */
	BY_UNIONPAY_MODEL(KeyManageType.MKSK),
	/** the track key is a DUKPT key; each read steps its KSN */
	BY_MCP_MODEL(KeyManageType.DUKPT),
	/** the track key is a DUKPT key; each read steps its KSN */
	BY_FUIOU_MODEL(KeyManageType.DUKPT);

	/**
	 * The key scheme of the track key; BY_MCP_MODEL and BY_FUIOU_MODEL share DUKPT.
	 */
	private final KeyManageType keyManageType;

	MSDAlgorithm(KeyManageType keyManageType) {
		this.keyManageType = keyManageType;
	}

	public KeyManageType getKeyManageType() {
		return keyManageType;
	}
}
