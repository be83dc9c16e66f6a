/*
 * Declares a module that configures an external reader's serial link through init and searches for
 * cards through openCardReader. The outcome is reported to the CardReaderListener passed in, which
 * is why openCardReader returns nothing.
 */
package com.newland.mtype.module.common.externalCardreader;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.externalPin.BaudrateType;
import com.newland.mtype.module.common.externalPin.DataBitType;
import com.newland.mtype.module.common.externalPin.ExternalPinpadType;
import com.newland.mtype.module.common.externalPin.OddEvenCheckType;
import com.newland.mtype.module.common.pin.StopBitType;

public interface ExtCardReaderModule extends Module {
	/**
	 *
	 * @param externalPinpadType ：指定密码键盘类型
	 * @param factoryId：外拉密码键盘接入端口
	 * @param baudrateType：外拉密码键盘波特率
	 */
	boolean init(ExternalPinpadType externalPinpadType, int factoryId, BaudrateType baudrateType,
				 DataBitType dataBitType, OddEvenCheckType oddEvenCheckType, StopBitType stopBitType);
	/**
	 * The types array lists the card modules to search, and timeout is annotated to the range 0 to
	 * 255.
	 */
	void openCardReader(@NonNull ModuleType[] types, @IntRange(from = 0,to = 255) final int timeout, @NonNull CardReaderListener listener,CardReaderExtParams cardReaderExtParams);
	/**
	 * Takes no arguments, so it can only act on the search that openCardReader started.
	 */
	void cancelCardReader();
}
