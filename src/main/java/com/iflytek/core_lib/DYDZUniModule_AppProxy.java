/*
 * Application hook that uni-app calls at startup; onCreate initializes the XFXY SDK with the
 * application, and sub-process creation does nothing.
 */
package com.iflytek.core_lib;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class DYDZUniModule_AppProxy implements UniAppHookProxy {

    @Override
    public void onSubProcessCreate(Application application) {

    }

    @Override
    public void onCreate(Application application) {

        XFXY.getInstance().initSDK(application);

    }
}
