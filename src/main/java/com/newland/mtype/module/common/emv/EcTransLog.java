package com.newland.mtype.module.common.emv;

/**
 * A contactless electronic-cash transaction record kept on a card.
 */
public interface EcTransLog {
}
