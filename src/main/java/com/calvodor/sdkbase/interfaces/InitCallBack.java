/*
 * Receives the result of RKCloud.init once, posted to the main looper.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * SDK 初始化结果回调，在主线程回调。
 */
public interface InitCallBack {
    void onSuccess();

    void onFail(int errorCode);
}
