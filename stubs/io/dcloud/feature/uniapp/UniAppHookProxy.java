// Stand-in for the uni-app host's application hook (the uni-app host is not served).
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
