package com.newland.mtype.module.common.emv;

/**
 * The terminal parameters the EMV kernel uses, as EMV tags.
 */
public class TerminalConfig extends AbstractEmvPackage {
}
