// Stand-in for React Native's SimpleViewManager: a view manager with the base view props.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
    @ReactProp(name = "nativeID")
    public void setNativeId(T view, String nativeId) {
        view.setTag(nativeId);
    }
}
