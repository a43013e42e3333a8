/*
 * Two helpers: one reports whether this app may post notifications, the other opens this app's
 * notification settings screen so the user can turn them on.
 */
package com.pelmeto.internethospital_rn.rctexports.download;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/*
 * 通知权限工具类
 */
public class NotificationSetUtil {

  // 是否允许本应用发送通知
  public static boolean isNotificationEnabled(Context context) {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  // 打开本应用的通知设置页
  public static void gotoSet(Context context) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    // Lets a non-activity context start the settings screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }
}
