// Stand-in for Weex's engine types (the uni-app host is not served): the module base class; the
// host sets the page instance before it calls the module.
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
