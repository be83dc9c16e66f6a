package com.newland.mtype.module.common.pin;

/**
 * Whether the card account goes into the PIN block.
 */
public enum AccountInputType {
	/** the PIN block is formed with the account (PAN) given */
	USE_ACCOUNT,
	/** the PIN block is formed without an account */
	UNUSE_ACCOUNT
}
