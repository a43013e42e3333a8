// Stand-in for Weex's component data (the uni-app host is not served): the component's reference
// and type on the page.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    private final String mRef;

    public BasicComponentData(String ref, String componentType) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
