package com.newland.mtype.module.common.externalPin;

/**
 * Parity of the serial line to an external pin pad.
 */
public enum OddEvenCheckType {
	/**
	 * NO_CHECK sends no parity bit; EVEN and ODD add one to each character.
	 */
	NO_CHECK, EVEN, ODD
}
