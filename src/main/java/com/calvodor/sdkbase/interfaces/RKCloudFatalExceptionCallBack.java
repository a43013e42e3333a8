/*
 * RKCloud calls this on the main looper with ERROR_CONNECTION_LOST when the current connection
 * drops.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * 已建立的连接意外断开时回调。
 */
public interface RKCloudFatalExceptionCallBack {
    void onRKCloudFatalException(int errorCode);
}
