package com.newland.appsdk.printer.api;

/**
 * Horizontal placement used by NImageFormat, which defaults to LEFT.
 */
public enum NAlignment {

    /** 左对齐 */
    LEFT,
    /** 居中对齐 */
    CENTER,
    /** 右对齐 */
    RIGHT
}
