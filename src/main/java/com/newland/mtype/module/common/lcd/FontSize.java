package com.newland.mtype.module.common.lcd;

/** The largest character size of the display. */
public class FontSize {
}
