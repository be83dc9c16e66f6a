package com.newland.mtype.module.common.lcd;

/** An image for the display. */
public class Picture {
}
