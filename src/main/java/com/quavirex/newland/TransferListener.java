package com.quavirex.newland;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

/**
 * Adds card reader cancel, magnetic swipe and QPBOC completion callbacks to the EMV controller
 * listener.
 */
public interface TransferListener extends EmvControllerListener {

    /**
     * Open card reader cancelled
     *
     */
    void onOpenCardreaderCanceled();


    /**
     * Called after a magnetic card was swiped.
     * @param swipRslt swipe result
     * @param amt  transaction amount
     */
     void onSwipMagneticCard(SwipResult swipRslt, BigDecimal amt);

    /**
     * Called when the QPBOC flow has finished.
     *
     * @param emvTransInfo transaction info
     */
    void onQpbocFinished(EmvTransInfo emvTransInfo);
    }
