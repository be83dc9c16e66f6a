package com.newland.me.common.emv;

/**
 * The level-2 EMV kernel a controller runs its transactions on.
 */
public interface EmvLevel2Module {

	/** 1: the transaction in progress stops before its next step; 0: transactions run. */
	void suspend(int flag);
}
