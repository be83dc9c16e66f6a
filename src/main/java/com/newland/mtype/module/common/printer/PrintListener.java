package com.newland.mtype.module.common.printer;

/**
 * 打印结果监听
 * 
 */
public interface PrintListener {
    /**
     * 打印成功
     */
    void onSuccess();

    /**
     * 打印错误
     *
     * @param error       异常码
     * @param description 异常信息
     */
    void onError(ErrorCode error, String description);
}
