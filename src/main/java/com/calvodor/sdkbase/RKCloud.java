package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

// SKELETON: signatures only, filled by the conference SDK work.
public class RKCloud {
    public static void setDebugMode(boolean debugMode) {
    }

    public static void setRootHost(String host, int signalingPort) {
    }

    public static void init(Context context, String rootHost, String appSecret, InitCallBack callBack) {
    }

    public static void unInit() {
    }

    public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
    }
}
