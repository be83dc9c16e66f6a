package com.newland.mtype.module.common.emv.level2;

/**
 * Receives the card-reader steps of an EMV transaction that runs on a card reader outside the terminal.
 */
public interface EmvExtCardReaderListener {
}
