// Stand-in for React Native's ThemedReactContext: the context views are made with; it shares the
// app's React context and themes from the activity.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext mReactApplicationContext;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
        mReactApplicationContext = reactApplicationContext;
    }

    @Override
    public android.app.Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    @Override
    public void runOnUiQueueThread(Runnable runnable) {
        mReactApplicationContext.runOnUiQueueThread(runnable);
    }
}
