/*
 * Each public method builds the URI scheme that one map app accepts for showing a marker at the
 * given coordinates and name. open then checks that the app's package is installed, and either
 * starts the app with an ACTION_VIEW intent or shows a short toast. Coordinates pass through as
 * text; where a scheme wants one value they are joined as "lat,lon".
 */
package com.iflytek.core_lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * 调起地图 App 显示某个地点，未安装时提示。
 */
public class MapUtil {
    private static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    private static final String PN_GAODE_MAP = "com.autonavi.minimap";
    private static final String PN_TENCENT_MAP = "com.tencent.map";

    public static void openBaidu(Context context, String lat, String lon, String name) {
        // appendQueryParameter percent-encodes each value, so a name with spaces or Chinese text
        // stays one parameter, and the comma in lat,lon is encoded too.
        open(context, PN_BAIDU_MAP, "百度地图", Uri.parse("baidumap://map/marker").buildUpon()
                .appendQueryParameter("location", lat + "," + lon)
                .appendQueryParameter("title", name)
                .appendQueryParameter("content", name)
                .appendQueryParameter("src", context.getPackageName()).build());
    }

    public static void openGaoDe(Context context, String lat, String lon, String name) {
        // This scheme takes latitude and longitude as separate parameters.
        open(context, PN_GAODE_MAP, "高德地图", Uri.parse("androidamap://viewMap").buildUpon()
                .appendQueryParameter("sourceApplication", context.getPackageName())
                .appendQueryParameter("poiname", name)
                .appendQueryParameter("lat", lat)
                .appendQueryParameter("lon", lon)
                .appendQueryParameter("dev", "0").build());
    }

    public static void openTencent(Context context, String lat, String lon, String name) {
        // The whole marker is a single value; for example, 31.8, 117.2 and name A give
        // coord:31.8,117.2;title:A before encoding.
        open(context, PN_TENCENT_MAP, "腾讯地图", Uri.parse("qqmap://map/marker").buildUpon()
                .appendQueryParameter("marker", "coord:" + lat + "," + lon + ";title:" + name)
                .appendQueryParameter("referer", context.getPackageName()).build());
    }

    private static void open(Context context, String packageName, String appName, Uri uri) {
        // Checking first avoids ActivityNotFoundException when the app is missing; the toast text
        // is 未安装 followed by appName.
        if (!isInstalled(context, packageName)) {
            Toast.makeText(context, "未安装" + appName, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage pins the intent to that app, so no chooser or other handler of the scheme can
        // take it.
        intent.setPackage(packageName);
        // Needed when context is not an activity, because such a context cannot start an activity
        // outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Any package found counts as installed; NameNotFoundException means it is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
