package com.newland.depend;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

/**
 * Hears how a card read ends: the EMV steps of a chip card, a swiped card, a contactless card.
 */
public interface TransferListener extends EmvControllerListener {

	/**
	 * Called once the tracks of a swiped card are read.
	 */
	void onSwipMagneticCard(SwipResult swipResult) throws Exception;

	/**
	 * Called when a contactless read ends, with the EMV data of that read.
	 */
	void onQpbocFinished(EmvTransInfo transInfo) throws Exception;
}
