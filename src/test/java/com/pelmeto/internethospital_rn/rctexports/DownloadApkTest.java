/*
 * Tests the update download module and the home module through the React context that
 * MainActivity's launch creates. download() starts an APK download and reads its id back from the
 * "update_download" preferences. complete() hands a DOWNLOAD_COMPLETE broadcast for an id to
 * DownLoadBroadcastReceiver, whose reaction depends on the status set on the shadow request.
 */
package com.pelmeto.internethospital_rn.rctexports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pelmeto.internethospital_rn.MainActivity;
import com.pelmeto.internethospital_rn.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadApkTest {
    private MainApplication app;
    private ReactApplicationContext reactContext;
    private DownloadManager downloadManager;

    @Before
    public void startApp() {
        // The external storage state is set to mounted before the download code runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Launching the activity creates the React context that getReactContext returns, so the
        // line above the context lookup has to come first.
        Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = app.getReactNativeHost().getReactContext();
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void backHomeStartsTheHomeScreen() {
        reactContext.getNativeModule(BackHome.class).backToHome();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private long download() {
        reactContext.getNativeModule(DownloadApk.class).download("http://localhost/app.apk", "app.apk", "");
        // The download id is only reachable through these preferences, and 0 is the fallback when
        // none was saved.
        long id = app.getSharedPreferences("update_download", 0).getLong("update_download_apk", 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        assertEquals("目标正在下载更新", request.getDescription().toString());
        // The target path must not already exist as a directory, where the downloaded file is
        // meant to land.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk").isDirectory());
        return id;
    }

    private void complete(long id) {
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The receiver is called directly instead of through a broadcast, and the looper is idled
        // for anything it posts.
        new DownLoadBroadcastReceiver().onReceive(app, done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedDownloadStartsTheInstaller() {
        long id = download();
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // An id that is not the saved one is ignored, so no installer starts.
        complete(id + 1);
        assertNull(shadowOf(app).getNextStartedActivity());

        complete(id);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is exposed through the app's FileProvider authority, and the read-grant flag
        // lets the installer open it.
        assertEquals("content://com.pelmeto.internethospital_rn.updateFileProvider/download/app.apk",
                install.getData().toString());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void failedDownloadIsRemovedWithAToast() {
        long id = download();
        shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        complete(id);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // A failed download is removed from the manager, leaving no request under its id.
        assertNull(shadowOf(downloadManager).getRequest(id));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
