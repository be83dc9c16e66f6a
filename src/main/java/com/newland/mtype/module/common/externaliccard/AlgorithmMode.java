/*
 * Lists three cipher algorithms, each holding two fixed integer indices exposed by getters.
 */
package com.newland.mtype.module.common.externaliccard;

/**
 * 加密算法
 */
public enum AlgorithmMode {
    /**
     * DES
     */
    DES(0, 1),
    /**
     * SM4
     */
    SM4(2, 3),
    /**
     * AES
     */
    AES(1, 2);

    /**
     * Differs from ordinal: AES, declared last, gives 1 here and 2 as spIndex.
     */
    private int overseaIndex;
    private int spIndex;

    AlgorithmMode(int overseaIndex, int spIndex) {
        this.overseaIndex = overseaIndex;
        this.spIndex = spIndex;
    }

    public int getOverseaIndex() {
        return overseaIndex;
    }

    public int getSpIndex() {
        return spIndex;
    }
}
