// Stand-in for the uni-app host's module base class (the uni-app host is not served): the host sets
// the page instance before it calls the module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
