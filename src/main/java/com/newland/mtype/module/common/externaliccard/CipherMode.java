package com.newland.mtype.module.common.externaliccard;

/**
 * 连接方式
 */
public enum CipherMode {
    /**
     * ECB
     */
    ECB,
    /**
     * CBC
     */
    CBC,
    /**
     * CFB
     */
    CFB,
    /**
     * OFB
     */
    OFB,
    /**
     * CTR
     */
    CTR,
    /**
     * GCM
     */
    GCM,
    /**
     * STREAM
     */
    STREAM,
    /**
     * CCM
     */
    CCM,
}
