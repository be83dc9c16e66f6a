/*
 * Callback interface for an external card reader session, with one method per outcome: an error
 * with code and message, cancel, timeout, or a found magnetic, contact or contactless card.
 */
package com.newland.mtype.module.common.externalCardreader;

import android.support.annotation.Nullable;

import com.newland.mtype.module.common.rfcard.RFCardType;

public interface CardReaderListener {
	void onError(int errCode,String errMsg);
	void onCancel();
	void onFindMagCard(boolean ejectFailed);
	void onFindICCard();
	void onFindRFCard(@Nullable RFCardType rfCardType,@Nullable RFCardInfo rfCardInfo);
	void onTimeout();
}
