// Stand-in for the uni-app host's page instance (the uni-app host is not served): the context a
// plug-in runs in. The Weex instance extends it, as in the host.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class AbsSDKInstance {
    private final Context mContext;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
