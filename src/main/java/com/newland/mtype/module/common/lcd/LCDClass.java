package com.newland.mtype.module.common.lcd;

/** The display's parameters. */
public class LCDClass {
}
