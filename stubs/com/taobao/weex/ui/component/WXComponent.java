// Stand-in for Weex's component base class (the uni-app host is not served). A component joins its
// instance when made; the host then calls createView() once, which takes the host view from
// initComponentHostView.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mBasicComponentData = basicComponentData;
        instance.addComponent(this);
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    /**
     * The body is empty in this stub, unlike Weex, where addEvent records the event type and binds
     * a matching listener, such as click, on the host view.
     */
    public void addEvent(String event) {
    }

    public void removeEvent(String event) {
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mBasicComponentData.getRef(), type, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }

    public void destroy() {
    }
}
