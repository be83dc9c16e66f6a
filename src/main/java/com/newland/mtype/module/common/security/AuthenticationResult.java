/*
 * Pairs a ResultCode with the returned byte data and, optionally, a key check value; the fields
 * are set only by the constructors, as the class has no setters.
 */
package com.newland.mtype.module.common.security;

/**
 * 鉴别结果
 */
public class AuthenticationResult {
    private ResultCode resultCode;
    private byte[] resultData;
    private byte[] checkValue;
    /**
     * This constructor leaves checkValue null, so getCheckValue returns null for results built
     * this way.
     */
    public AuthenticationResult(ResultCode resultCode,byte[] resultData){
        this.resultCode=resultCode;
        this.resultData=resultData;
    }
    public AuthenticationResult(ResultCode resultCode,byte[] resultData,byte[] checkValue){
        this.resultCode=resultCode;
        this.resultData=resultData;
        this.checkValue=checkValue;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public byte[] getResultData() {
        return resultData;
    }

    /**
     * 密钥校验值,注入密钥时不一定会返回此数据
     * @return
     */
    public byte[] getCheckValue() {
        return checkValue;
    }

    public enum ResultCode{
        SUCCESS("成功 Success"),
        FAILED("错误 Failed "),
        KCV_ERROR("秘钥校验值错误key check value error"),
        KEY_INDEX_ERROR("秘钥索引无效Key index error"),
        MAINKEY_LENGTH_ERROR("主秘钥数据长度错误Main key data length error"),
        PUBKEY_INDEX_ERROR("公钥索引无效 Public key index error");
        /**
         * Each constant keeps a bilingual Chinese/English description, which toString returns in
         * place of the constant name.
         */
        private ResultCode(String description){
            this.description=description;
        }
        private String description;
        @Override
        public String toString() {
            return description;
        }
    }
}
