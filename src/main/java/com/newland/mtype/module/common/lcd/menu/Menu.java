package com.newland.mtype.module.common.lcd.menu;

/** The item chosen from a menu on the display. */
public class Menu {
}
