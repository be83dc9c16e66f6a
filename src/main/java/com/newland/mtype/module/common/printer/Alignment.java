package com.newland.mtype.module.common.printer;

/**
 * 定义打印对齐方式的枚举类
 *
 */
public enum Alignment {
    /**
     * 居左对齐
     */
    LEFT,
    /**
     * 居中对齐
     */
    CENTER,
    /**
     * 居右对齐
     */
    RIGHT;
}
