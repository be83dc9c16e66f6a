package com.newland.me.module.emv.impl;

/**
 * A named step run on the kernel's callbacks ({@link EmvOperImpl#runProcessor}).
 */
public interface EmvProcessor {

	/** Runs the step, waiting at most the timeout; its result. */
	int process(int timeout);
}
