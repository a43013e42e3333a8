/*
 * Exercises the AgoraScreenView Weex component: permission chaining, the overlay permission, a
 * floating local camera view, the screen-capture grant and unbinding of ExternalVideoInputService.
 * Each test builds the view on a real activity's WXSDKInstance, with bindService answered by the
 * service's binder. It then drives the view through joinChannel and the instance's
 * activity-result, permission-result and destroy hooks. What reached the shared RTC engine is read
 * back through getSettings. tearDown destroys that shared engine after each test.
 */
package com.tx.agora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.tx.agora.record.ExternalVideoInputService;

import io.agora.rtc.video.VideoCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgoraScreenViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final Application app = activity.getApplication();
    private final WXSDKInstance instance = new WXSDKInstance(activity);
    private final ExternalVideoInputService service =
            Robolectric.buildService(ExternalVideoInputService.class).create().get();
    private AgoraScreenView view;

    /**
     * The binder is registered before the view is built, so any bind the view makes resolves to
     * this service. The channel id and uid set here show up later as "room" and 3 in the
     * joinChannel settings.
     */
    private void createView() {
        // the service the view binds
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ExternalVideoInputService.class), service.onBind(new Intent()));
        view = new AgoraScreenView(instance, null, new BasicComponentData("s1", "agora-screen"));
        view.createView();
        view.setChannelId("room");
        view.setUid(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> settings() {
        // The engine keeps each call it received in this map, keyed by method name.
        return AgoraEngineKit.sharedInstance(activity).getRtcEngine().getSettings();
    }

    @After
    public void tearDown() {
        AgoraEngineKit.sharedInstance(app).destroyRtc();
    }

    @Test
    public void sharesScreenWithFloatingCameraThenUnbindsOnDestroy() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        createView();
        // Both permissions are granted and overlays are allowed, so the join happens without
        // prompting.
        view.joinChannel(JSONObject.parseObject("{audio:1,video:1}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, "room", null, 3), settings().get("joinChannel"));
        assertEquals(Arrays.asList(true, true, 1, 1), Arrays.asList(settings().get("audio"), settings().get("video"),
                settings().get("setChannelProfile"), settings().get("setClientRole")));
        // The first event fired on the instance carries detail.type onJoinChannelSuccess.
        assertEquals("onJoinChannelSuccess",
                ((JSONObject) ((Map<?, ?>) instance.getFiredEvents().get(0)[2]).get("detail")).get("type"));
        // The local video canvas's view is the floating camera, which must be attached to a window
        // while sharing.
        View camera = ((VideoCanvas) settings().get("setupLocalVideo")).view;
        assertTrue(camera.isAttachedToWindow());

        // the system's screen-capture grant: a projection token
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // After joining, the view asks the system UI for screen capture.
        assertEquals("com.android.systemui", asked.getComponent().getPackageName());
        Binder token = new Binder();
        // The proxy answers boolean methods with true, int methods with 0 and asBinder with the
        // token, and anything else with null. attachInterface then lets the token resolve back to
        // this proxy in-process.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? true
                        : m.getReturnType() == int.class ? 0 : m.getName().equals("asBinder") ? token : null);
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // The grant comes back as a RESULT_OK activity result with the token under the projection
        // extra.
        instance.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtras(grant));

        // Sharing switches the engine to an external video source.
        assertEquals(Arrays.asList(true, false, true), settings().get("setExternalVideoSource"));
        Display[] displays = activity.getSystemService(DisplayManager.class).getDisplays();
        // The virtual display is the last one listed and matches display 0 in size.
        Display screen = displays[displays.length - 1];
        assertEquals("screen-share", screen.getName());
        Display main = displays[0];
        assertEquals(Arrays.asList(main.getWidth(), main.getHeight()), Arrays.asList(screen.getWidth(), screen.getHeight()));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Activity destroy unbinds the service once and removes the floating camera.
        instance.onActivityDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(camera.isAttachedToWindow());
    }

    @Test
    public void permissionAnswersChainAudioThenCameraAndJoin() {
        createView();
        // Audio permission is requested first, alone; camera is asked for only after its result.
        view.joinChannel(JSONObject.parseObject("{audio:0}"));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        instance.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // audio:0 in the options leaves the engine's audio setting false.
        assertEquals(false, settings().get("audio"));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        instance.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the camera result arrives the view joins and then starts the capture prompt.
        assertEquals(Arrays.asList(null, "room", null, 3), settings().get("joinChannel"));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void videoWaitsForOverlayPermissionThenShowsCameraAndJoins() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Without overlay permission a video request opens the overlay settings screen and holds
        // back the join.
        ShadowSettings.setCanDrawOverlays(false);
        createView();
        view.joinChannel(JSONObject.parseObject("{video:1}"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(settings().get("joinChannel"));

        ShadowSettings.setCanDrawOverlays(true);
        // A RESULT_OK under the overlay request code, with overlays now allowed, shows the camera
        // and joins.
        instance.onActivityResult(AgoraScreenView.OVERLAY_PERMISSION_REQ_CODE, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((VideoCanvas) settings().get("setupLocalVideo")).view.isAttachedToWindow());
        assertEquals(Arrays.asList(null, "room", null, 3), settings().get("joinChannel"));
    }

    @Test
    public void declinedCapturePromptSharesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        createView();
        view.joinChannel(JSONObject.parseObject("{audio:1}"));
        // Declining the capture prompt keeps the join but never sets an external video source.
        instance.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(null, "room", null, 3), settings().get("joinChannel"));
        assertNull(settings().get("setExternalVideoSource"));
    }

    @Test
    public void removalFromThePageUnbindsAndDropsTheFloatingCameraOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        createView();
        view.joinChannel(JSONObject.parseObject("{video:1}"));
        View camera = ((VideoCanvas) settings().get("setupLocalVideo")).view;
        // A page-removal destroy unbinds once; the later activity destroy must not unbind a second
        // time, so the count stays 1.
        view.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(camera.isAttachedToWindow());
        instance.onActivityDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
