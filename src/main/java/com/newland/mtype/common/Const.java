package com.newland.mtype.common;

public final class Const {
	/** The charset of text exchanged with the device. */
	public static final String DEFAULT_CHARSET = "GBK";

	private Const() {
	}
}
