package com.newland.mtype.module.common.iccard;

/**
 * A chip card slot of the terminal.
 */
public enum ICCardSlot {
	/** The user card slot. */
	IC1
}
