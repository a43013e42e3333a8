/*
 * Reacts to broadcasts carrying a DownloadManager download id and installs the APK fetched by
 * DownloadApk.download. It matches the id against the one saved under "update_download_apk" in the
 * "update_download" preferences and ignores any other download. It then queries DownloadManager: a
 * failed download shows a toast and is removed; a successful one has its local path resolved and
 * opened with an ACTION_VIEW intent typed as an Android package, which starts the installer.
 */
package com.pelmeto.internethospital_rn.rctexports;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.imagepicker.FileProvider;

import java.io.File;

public class DownLoadBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//判断是否在下载队列中

    long enqueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    SharedPreferences settings = context
            .getSharedPreferences("update_download", Context.MODE_PRIVATE);
    // The defaults differ (-1 for a missing extra, 0 for no saved id), so a broadcast without an
    // id never matches when nothing has been saved.
    long downloadId = settings.getLong("update_download_apk", 0);
    if (downloadId == enqueueId) {
      DownloadManager dManager = (DownloadManager) context
              .getSystemService(Context.DOWNLOAD_SERVICE);
      Intent install = new Intent(Intent.ACTION_VIEW);
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(enqueueId);
      Cursor c = dManager.query(query);
      String fileName = null;
      try {
        // An empty cursor leaves fileName null, which ends the method at the null check after the
        // finally block.
        if (c.moveToFirst()) {
          int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
          if (status != DownloadManager.STATUS_SUCCESSFUL) {
            Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
            // Removing also deletes any partial file; the finally block still closes the cursor
            // despite the return.
            dManager.remove(downloadId);// 下载失败的话 则删除本次下载
            return;
          }
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            @SuppressLint("Range") String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (uriString!=null) fileName = Uri.parse(uriString).getPath();
          } else {
            fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
          }
        }
      } finally {
        c.close();
      }
      if(fileName==null) return;
      File file = new File(fileName);
      Uri fileUri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        fileUri = FileProvider.getUriForFile(context, "com.pelmeto.internethospital_rn.updateFileProvider", file);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        fileUri = Uri.fromFile(file);
      }
      install.setDataAndType(fileUri,
              "application/vnd.android.package-archive");
      // Needed because the activity is started from a receiver context rather than an Activity.
      install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.getApplicationContext().startActivity(install);
    }
	}

}
