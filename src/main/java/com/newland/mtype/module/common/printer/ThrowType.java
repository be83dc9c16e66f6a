package com.newland.mtype.module.common.printer;

/**
 * How the printer feeds paper ({@link Printer#paperThrow}); the distance applies only to the
 * uniform-speed feed.
 */
public enum ThrowType {
	/** Feeds the given distance at uniform speed. */
	UNIFORM,
	/** Feeds to the next black mark; the distance is not used. */
	BLACK_MARK
}
