package com.newland.mtype.module.common.swiper;

import com.newland.mtype.module.common.pin.WorkingKey;

/**
 * A swiper that also encrypts track data handed to it.
 */
public interface K21Swiper extends Swiper {

	/**
	 * Encrypts the second track trackData (card sequence number cardSeq) under the working key
	 * with the algorithm; the result carries it as its second track.
	 */
	SwipResult calculateTrackData(String trackData, String cardSeq, WorkingKey wk, MSDAlgorithm algorithm);
}
