/*
 * A handler replies through function.onCallBack, which BridgeWebView sends back only when the page
 * supplied a callbackId.
 */
package com.iflytek.core_lib.Bridge;

/**
 * 页面按名称调用的原生处理器；结果交给 function 回传页面。
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
