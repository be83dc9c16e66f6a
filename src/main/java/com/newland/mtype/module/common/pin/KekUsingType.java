package com.newland.mtype.module.common.pin;

/**
 * 装载密钥的用途
 */
public enum KekUsingType {
    /**
     * 解密装载TR31_KEY_BLOCK_FORMAT密钥
     */
	TR31_BLOCK,
    /**
     * 解密装载加密的TMK
     */
	ENCRYPT_TMK,
    /**
     * 使用传输私钥进行解密，装载类型DECRYPT_PIK需要用到
     */
    PRIVATE_KEY,
    /**
     * 主密钥加密密钥，加解密明文工作密钥时用到
     */
	MAIN_KEY,
    /**
     * 传输密钥
     */
	TRANSPORT_KEY,
	/**
	 * Constants after this one are the SM4 variants of the key uses listed above.
	 */
	ICCARD,

	
	/**
	 * SM4 counterparts of the constants above, each carrying the same use as the name without the
	 * _SM4 suffix.
	 */
	TR31_BLOCK_SM4,
	ENCRYPT_TMK_SM4,
	PRIVATE_KEY_SM4,
	MAIN_KEY_SM4,
	TRANSPORT_KEY_SM4,

	/**
	 * AES counterparts of ENCRYPT_TMK and MAIN_KEY.
	 */
	ENCRYPT_TMK_AES,
	MAIN_KEY_AES,
	/**
	 * The key is loaded in clear (3DES, SM4, AES).
	 */
	PLAIN_KEY,
	PLAIN_KEY_SM4,
	PLAIN_KEY_AES;
	

}
