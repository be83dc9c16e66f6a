package com.newland.mtype.module.common.externalCardreader;

/**
 * Extra settings of a card read on an external card reader; no setting is defined yet, so callers
 * pass an instance or null.
 */
public class CardReaderExtParams {
}
