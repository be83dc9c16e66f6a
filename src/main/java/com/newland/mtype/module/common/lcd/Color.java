package com.newland.mtype.module.common.lcd;

/** A colour of the display. */
public class Color {
}
