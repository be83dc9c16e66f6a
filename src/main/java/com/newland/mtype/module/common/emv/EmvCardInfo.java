package com.newland.mtype.module.common.emv;

/**
 * Card data read from the chip card by tag.
 */
public class EmvCardInfo extends AbstractEmvPackage {
}
