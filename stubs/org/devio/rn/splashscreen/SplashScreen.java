// Stand-in for react-native-splash-screen (an RN-only library): a plain full-screen dialog over
// the activity until JS hides it.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog mSplashDialog;

    public static void show(Activity activity, boolean fullScreen) {
        mSplashDialog = new Dialog(activity, fullScreen
                ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen
                : android.R.style.Theme_Material_Light_NoActionBar);
        mSplashDialog.setCancelable(false);
        if (!activity.isFinishing()) {
            mSplashDialog.show();
        }
    }
}
