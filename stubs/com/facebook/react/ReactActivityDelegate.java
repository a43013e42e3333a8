// Stand-in for React Native's ReactActivityDelegate: builds the root view and starts the main
// component in it.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(mActivity);
    }

    void onCreate() {
        ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(host, mMainComponentName);
        mActivity.setContentView(rootView);
        host.getReactContext().setCurrentActivity(mActivity);
    }

    void onResume() {
        ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactContext().setCurrentActivity(mActivity);
    }

    /**
     * Only clears the context's current activity; React Native's delegate also unmounts the root
     * view here.
     */
    void onDestroy() {
        ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
        if (host.getReactContext().getCurrentActivity() == mActivity) {
            host.getReactContext().setCurrentActivity(null);
        }
    }
}
