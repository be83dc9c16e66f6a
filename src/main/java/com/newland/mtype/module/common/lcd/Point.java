package com.newland.mtype.module.common.lcd;

/** A position on the display. */
public class Point {
}
