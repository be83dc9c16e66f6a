package com.newland.mtype.module.common.pin;

/**
 * 自定义的KSN更新值的类型
 */
public enum KSNKeyType {
    /**
     * TR31密钥
     */
    TR31_TYPE,
    /**
     * 传输密钥
     */
    TRANSFERKEY_TYPE,
    /**
     * 自发自收密钥
     */
    SELFKEY_TYPE,
    /**
     * 主密钥
     */
    MAINKEY_TYPE,
    /**
     * 明文
     */
    PLAIN;

}
