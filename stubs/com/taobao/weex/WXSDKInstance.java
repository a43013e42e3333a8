// Stand-in for Weex's page instance (the uni-app host is not served). It does the host's part for
// components: it keeps the events they fire, in order, and hands them the activity's results,
// permission answers and destruction.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;

import com.taobao.weex.ui.component.WXComponent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance extends AbsSDKInstance {
    private final List<WXComponent> mComponents = new ArrayList<>();
    private final List<Object[]> mFiredEvents = new ArrayList<>();

    public WXSDKInstance(Context context) {
        super(context);
    }

    public void addComponent(WXComponent component) {
        mComponents.add(component);
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
        mFiredEvents.add(new Object[]{ref, type, params});
    }

    /** The events fired to the page so far, each {ref, type, params}, in order. */
    public List<Object[]> getFiredEvents() {
        return mFiredEvents;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityDestroy() {
        for (WXComponent component : new ArrayList<>(mComponents)) {
            component.onActivityDestroy();
        }
    }
}
