/*
 * Thin wrappers over android.util.Log; String.valueOf makes a null message log as the text null.
 */
package com.iflytek.core_lib.util;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
