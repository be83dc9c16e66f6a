/*
 * Lists four key management schemes: MKSK, DUKPT, FIXED and IBM3624.
 */
package com.newland.mtype.module.common.externalPin;

public enum KeyManagement {
	MKSK, DUKPT, FIXED,IBM3624
}
