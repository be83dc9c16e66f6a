package com.newland.mtype.module.common.printer;

/**
 * 定义字体大小的枚举类
 * 
 */
public enum FontSize {
    /**
     * 小字体
     */
    SMALL,
    /**
     * 正常字体
     */
    NORMAL,
    /**
     * 大字体
     */
    LARGE,
    /**
     * 超大字体
     */
    SUPER_LARGE;
}
