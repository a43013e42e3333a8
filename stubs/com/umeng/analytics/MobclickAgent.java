// Stand-in for Umeng's MobclickAgent (an analytics service): does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void setSessionContinueMillis(long interval) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
