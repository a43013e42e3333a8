/*
 * Exposes a React Native module named DownloadApk whose download method hands an APK URL to the
 * system DownloadManager. The returned download id is saved in the "update_download" preferences,
 * where DownLoadBroadcastReceiver reads it to install the file once it finishes. Each call
 * overwrites the saved id, so only the latest download is installed.
 */
package com.pelmeto.internethospital_rn.rctexports;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class DownloadApk extends ReactContextBaseJavaModule {

  private DownloadManager downManager;

  public DownloadApk(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void download(String url, String title, String description) {
    // getCurrentActivity returns null when no activity is attached, so download must be called
    // while the app is in the foreground.
    Activity activity = this.getCurrentActivity();
    downManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    Uri uri = Uri.parse(url);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    // Allowed over mobile data or Wi-Fi; roaming is disabled further down.
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    	  request.setMimeType("application/vnd.android.package-archive");
    request.setTitle(title);
    // A null or empty description is replaced by a fixed default text shown in the download
    // notification.
    if(description==null||"".equals(description)){
      description="目标正在下载更新";
    }
    request.setDescription(description);
    request.setAllowedOverRoaming(false);

    // Without mounted external storage no destination is set and DownloadManager uses its default
    // location.
    if(isExternalStorageWritable()) {
      String folder = Environment.DIRECTORY_DOWNLOADS;
      // The title doubles as the file name in the app's external Downloads folder, e.g. title
      // app.apk gives Download/app.apk there; mkdirs creates any missing parent folders.
      File folderfile = new File(activity.getExternalFilesDir(folder), title);
      if (!folderfile.getParentFile().exists()) {
        folderfile.getParentFile().mkdirs();
      }
      request.setDestinationUri(Uri.fromFile(folderfile));
    }
    long downloadId = downManager.enqueue(request);

    SharedPreferences settings = activity.getSharedPreferences("update_download", Context.MODE_PRIVATE);
    // Saved with apply, which writes asynchronously; the key and file name must match what
    // DownLoadBroadcastReceiver reads.
    settings.edit().putLong("update_download_apk", downloadId).apply();
  }

  public boolean isExternalStorageWritable() {//检查外部存储是否可用
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }
  @Override
  public String getName() {
    // The name JavaScript uses to reach this module through NativeModules.
    return "DownloadApk";
  }
}
