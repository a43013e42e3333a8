// Stand-in for JPush's JPushInterface (a push service): does nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
