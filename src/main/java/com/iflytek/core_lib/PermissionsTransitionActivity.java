/*
 * Gate activity that requires the storage, audio, internet and camera permissions before it opens
 * WebActivity, passing on the "data" extra it was started with. If all are already granted it
 * forwards at once. Otherwise it asks through EasyPermissions, asks again for the ones refused,
 * and opens the system settings when a refusal is permanent. On return from settings it forwards
 * if all are granted, or else restarts itself in a new process through doRestart. Each forward
 * finishes this activity so it does not stay in the back stack.
 */
package com.iflytek.core_lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.iflytek.core_lib.util.LogUtil;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionsTransitionActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    /**
     * Every forward path checks this whole list, so adding a permission here makes it required
     * before WebActivity can open.
     */
    private String[] needPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (EasyPermissions.hasPermissions(this, needPermissions)) {

            Intent intent = new Intent();
            intent.setClass(PermissionsTransitionActivity.this, WebActivity.class);
            intent.putExtra("data", this.getIntent().getStringExtra("data"));
            // With CLEAR_TOP, if WebActivity is already in the task, the activities above it are
            // closed instead of a second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Request code 0 is used for the first ask; the system's answer returns through
            // onRequestPermissionsResult into the callbacks below.
            EasyPermissions.requestPermissions(this, "请求必要的权限，拒绝权限可能会无法使用App", 0, needPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //通过EasyPermissions框架处理权限申请请求的结果
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    //用户授权成功
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // perms may be only part of the list; the page opens once all of them are granted.
        if (!EasyPermissions.hasPermissions(this, needPermissions)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(PermissionsTransitionActivity.this, WebActivity.class);
        intent.putExtra("data", this.getIntent().getStringExtra("data"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    //用户拒绝授权
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            //在该对话框中设置页面，添加一个单击事件，以启动设置屏幕，用户可以在该屏幕中启用应用程序的权限
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            // Asks again only for the refused permissions, with request code 1; this repeats each
            // time the user refuses without choosing never to be asked again.
            EasyPermissions.requestPermissions(this, "请求必要的权限,拒绝权限可能会无法使用app",
                    1, perms.toArray(new String[perms.size()]));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The return from the settings screen that AppSettingsDialog opened.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (EasyPermissions.hasPermissions(this, needPermissions)) {
                Intent intent = new Intent();
                intent.setClass(PermissionsTransitionActivity.this, WebActivity.class);
                intent.putExtra("data", this.getIntent().getStringExtra("data"));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // Permissions are still missing after settings, so the process is restarted and
                // this activity runs onCreate again and asks anew.
                doRestart(this);
            }
        }
    }

    /**
     * Schedules this activity to start again, then ends the task and the process; the alarm is
     * what brings the app back. A null context or package manager, or any exception, is only
     * logged.
     */
    public static void doRestart(Context c) {
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent startIntent = new Intent();
                    startIntent.setClass(c, PermissionsTransitionActivity.class);
                    int pendingIntentId = 223344;
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_CANCEL_CURRENT replaces any pending intent with the same id, so
                    // repeated restarts leave only one scheduled launch.
                    PendingIntent pendingIntent = PendingIntent.getActivity(c, pendingIntentId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                    // RTC with the current time makes the alarm due at once; AlarmManager keeps it
                    // even though the process exits two lines later.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
                    ActivityCompat.finishAffinity((Activity) c);
                    // Ends the process outright; nothing after this runs.
                    Runtime.getRuntime().exit(0);
                } else {
                    LogUtil.e("RestartApplicationTag", "Was not able to restart application, PM null");
                }
            } else {
                LogUtil.e("RestartApplicationTag", "Was not able to restart application, Context null");
            }
        } catch (
                Exception ex) {
            LogUtil.e("RestartApplicationTag", "Was not able to restart application");
        }
    }
}
