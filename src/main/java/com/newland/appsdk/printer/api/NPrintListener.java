package com.newland.appsdk.printer.api;

/**
 * 打印结果回调
 *
 */
public interface NPrintListener {

    /**
     * 打印成功响应
     */
    void onSuccess();

    /**
     * 打印出错
     * 
     * @param errorCode 错误码
     * @param message   错误描述
     */
    void onError(NPrintErrorCode errorCode, String message);

}
