/*
 * Robolectric tests for the React host activity and helpers it relies on. The tests cover its
 * launch, with the root view, module name, font scale and notification prompt, and the headset
 * status it broadcasts to HeadsetManager listeners while it is alive. They also cover
 * PermissionUtil's counting and requesting of missing permissions.
 */
package com.pelmeto.internethospital_rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.pelmeto.internethospital_rn.headset.HeadsetManager;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startShowsMainComponentAndAsksForNotifications() {
        shadowOf(notificationManager()).setNotificationsEnabled(false);
        // A font scale of 1.3 is set before launch, and the activity's configuration reports 1.0
        // afterwards, so the activity overrides the system font scale.
        RuntimeEnvironment.setFontScale(1.3f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        ReactRootView root = (ReactRootView) content.getChildAt(0);
        assertTrue(root instanceof RNGestureHandlerEnabledRootView);
        assertEquals("InternetHospital_RN", root.getJSModuleName());
        assertEquals(1.0f, activity.getResources().getConfiguration().fontScale, 0f);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("【晨光诊所】想给您发送通知", shadowOf(dialog).getTitle().toString());
        assertEquals("不允许", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("允许", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking "允许" goes through a posted step, so the settings intent appears only after the
        // looper is idled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void noDialogWhenNotificationsAreOn() {
        shadowOf(notificationManager()).setNotificationsEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Passes both when no dialog was ever shown and when the latest one is not showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void headsetStatusReachesListenersOnEachPlugBroadcast() {
        Context app = RuntimeEnvironment.getApplication();
        // The Bluetooth headset state is only visible to the app with BLUETOOTH_CONNECT granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Integer> statuses = new ArrayList<>();
        HeadsetManager.HeadsetStatusListener listener = statuses::add;
        HeadsetManager.getInstance().addListener(listener);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        try {
            // Each plug broadcast adds one status. A wired headset gives 1, a connected Bluetooth
            // headset gives 2, a disconnected one gives -2, and an unsupported adapter gives -1.
            audioManager.setWiredHeadsetOn(true);
            plug(app);
            audioManager.setWiredHeadsetOn(false);
            bluetooth.setEnabled(true);
            bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
            plug(app);
            bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
            plug(app);
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            plug(app);
        } finally {
            // The Bluetooth support flag and the HeadsetManager singleton outlive this test, so
            // both are restored even when an assertion fails.
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
            HeadsetManager.getInstance().removeListener(listener);
        }
        assertEquals(List.of(1, 2, -2, -1), statuses);

        // 销毁后不再收到插拔广播
        controller.pause().stop().destroy();
        plug(app);
        assertEquals(4, statuses.size());
    }

    private static void plug(Context app) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // The broadcast is delivered to registered receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionUtilCountsAndRequestsMissingPermissions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With only READ_EXTERNAL_STORAGE granted, the result is 3, one for each permission still
        // missing. When none are missing it returns -1, not 0.
        assertEquals(3, PermissionUtil.checkRequirePermissions(activity));
        assertFalse(PermissionUtil.checkWritePermission(activity));
        PermissionUtil.checkPermission(activity);
        // The request names just the missing permissions, in this order.
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        assertEquals(-1, PermissionUtil.checkRequirePermissions(activity));
        assertTrue(PermissionUtil.checkWritePermission(activity));
    }
}
