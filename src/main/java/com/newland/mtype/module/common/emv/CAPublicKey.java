package com.newland.mtype.module.common.emv;

/**
 * A certification authority public key.
 */
public interface CAPublicKey {
}
