package com.newland.mtype.module.common.pin;

/**
 * A working key: its index in the terminal's key store and, where the caller has it, the key
 * itself (encrypted under its main key).
 */
public class WorkingKey {
	private final int index;
	private final byte[] wk;

	public WorkingKey(int index) {
		this(index, null);
	}

	public WorkingKey(int index, byte[] wk) {
		this.index = index;
		this.wk = wk;
	}

	public int getIndex() {
		return index;
	}

	public byte[] getWk() {
		return wk;
	}

	/** True when the key itself is given rather than only its index in the terminal. */
	public boolean isUsingOutWK() {
		// Decided by wk alone: the one-argument constructor passes null, so it yields false; the
		// index is kept either way.
		return wk != null;
	}
}
