/*
 * Receives one log entry per call as level, tag and message text.
 */
package com.calvodor.sdkbase.interfaces;

/**
 * 日志回调接口，把 SDK 的每条日志交给第三方。
 */
public interface RKCloudLogCallBack {
    void onLog(int level, String tag, String msg);
}
