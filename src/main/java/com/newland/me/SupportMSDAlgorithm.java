package com.newland.me;

import com.newland.mtype.module.common.swiper.MSDAlgorithm;

/**
 * The track-data encryption algorithms the SDK supports, looked up by name.
 */
public final class SupportMSDAlgorithm {

	private SupportMSDAlgorithm() {
	}

	/** The algorithm of that name, e.g. "BY_UNIONPAY_MODEL". */
	public static MSDAlgorithm getMSDAlgorithm(String name) {
		// An unknown name throws IllegalArgumentException and null throws NullPointerException;
		// the match is case-sensitive.
		return MSDAlgorithm.valueOf(name);
	}
}
