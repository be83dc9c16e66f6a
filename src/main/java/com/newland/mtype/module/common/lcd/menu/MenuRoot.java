package com.newland.mtype.module.common.lcd.menu;

/** A two-level menu for the display. */
public class MenuRoot {
}
