/*
 * Single-method callback that receives the reply data of one call as a string.
 */
package com.iflytek.core_lib.Bridge;

/**
 * 一次调用的应答。
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
