// Stand-in for React Native's ReactContext: knows the current activity, runs work on the UI queue
// (the main looper) and hands out the JS modules. RCTDeviceEventEmitter.emit records each event in
// order; that record is what the JS side would receive.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> mEmittedEvents = Collections.synchronizedList(new ArrayList<>());
    private List<NativeModule> mModules = new ArrayList<>();
    private List<ViewManager> mViewManagers = new ArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setHostParts(List<NativeModule> modules, List<ViewManager> viewManagers) {
        mModules = modules;
        mViewManagers = viewManagers;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void runOnUiQueueThread(Runnable runnable) {
        mUiHandler.post(runnable);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public ViewManager getViewManager(String name) {
        for (ViewManager viewManager : mViewManagers) {
            if (viewManager.getName().equals(name)) {
                return viewManager;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                    (eventName, data) -> mEmittedEvents.add(new Object[]{eventName, data});
            return (T) emitter;
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    /** The events emitted to JS so far, each {name, params}, in order. */
    public List<Object[]> getEmittedEvents() {
        synchronized (mEmittedEvents) {
            return new ArrayList<>(mEmittedEvents);
        }
    }
}
