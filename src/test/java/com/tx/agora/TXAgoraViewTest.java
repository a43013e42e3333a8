/*
 * Robolectric tests that drive a TXAgoraView component through its setters and join calls, then
 * read back what the Agora engine recorded and which statechange events the Weex instance fired.
 * The engine comes from AgoraEngineKit.sharedInstance(activity) and is destroyed after every test.
 * Main-thread work is run by idling the main looper before events are checked. Permission tests
 * grant only some permissions and then answer each request through
 * instance.onRequestPermissionsResult, showing that the microphone is asked for before the camera
 * and that the join waits until both are answered.
 */
package com.tx.agora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TXAgoraViewTest {
    /**
     * JUnit builds a new test object for each test, so every test gets its own activity, Weex
     * instance and view.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final WXSDKInstance instance = new WXSDKInstance(activity);
    /**
     * "v1" is the component ref that lastEvent() expects as the first element of every fired
     * event.
     */
    private final TXAgoraView view = new TXAgoraView(instance, null, new BasicComponentData("v1", "agora-view"));

    {
        // Runs after the field initializers, so the host view exists before any setter attaches a
        // video canvas to it.
        view.createView();
    }

    @After
    public void tearDown() {
        // Tears down the shared kit's engine after each test, before the next test builds its own
        // view.
        AgoraEngineKit.sharedInstance(activity).destroyRtc();
    }

    private RtcEngine engine() {
        return AgoraEngineKit.sharedInstance(activity).getRtcEngine();
    }

    /**
     * Returns the payload of the most recently fired event after checking that it came from "v1"
     * as a "statechange"; fails with an index error if nothing has been fired.
     */
    private Object lastEvent() {
        Object[] event = instance.getFiredEvents().get(instance.getFiredEvents().size() - 1);
        assertEquals(Arrays.asList("v1", "statechange"), Arrays.asList(event[0], event[1]));
        return event[2];
    }

    @Test
    public void propsSetUpViewsAndJoinsFireStateChange() {
        // With camera and microphone already granted, no request is made and the local and remote
        // canvases are set up as soon as the props arrive.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        view.setEnableVideo(true);
        view.setUid(5);
        view.setRenderModel(2);
        view.setRemoteUid(9);
        VideoCanvas local = (VideoCanvas) engine().getSettings().get("setupLocalVideo");
        // The canvas's view sits inside the host view and carries render mode 2 and uid 5 from the
        // setters.
        assertEquals(Arrays.asList(view.getHostView(), 2, 5), Arrays.asList(local.view.getParent(), local.renderMode, local.uid));
        assertSame(view.getHostView(), engine().getRemoteVideo(9).view.getParent());

        view.setToken("tok");
        view.setChannelId("room");
        view.setPublishStreamUrl("rtmp://cdn/live");
        view.joinChannel();
        // The join result is only checked after the main looper runs, because the statechange
        // event is fired from posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JSON.parseObject("{detail:{type:'onJoinChannelSuccess',channel:'room',uid:5,elapsed:0}}"), lastEvent());
        // The publish URL is recorded with false as its second argument once the join has been
        // made.
        assertEquals(Arrays.asList("rtmp://cdn/live", false), engine().getSettings().get("addPublishStreamUrl"));
        // Simulates a remote user 9 joining 12 ms in, through the handler the view gave the
        // engine.
        engine().getEventHandler().onUserJoined(9, 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JSON.parseObject("{detail:{type:'onUserJoined',uid:9,elapsed:12}}"), lastEvent());

        view.joinChannelWithInfo(JSON.parseObject("{channelId:'room2',uid:6,channelProfile:1,role:2,frameRate:15}"));
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> settings = engine().getSettings();
        // The token "tok" from setToken is kept, while channel and uid come from the info object;
        // the third argument is null.
        assertEquals(Arrays.asList("tok", "room2", null, 6), settings.get("joinChannel"));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(settings.get("setChannelProfile"), settings.get("setClientRole")));
        assertEquals(JSON.parseObject("{detail:{type:'onJoinChannelSuccess',channel:'room2',uid:6,elapsed:0}}"), lastEvent());
    }

    @Test
    public void missingPermissionsHoldTheJoinUntilTheAnswersChain() {
        // Only storage is granted, so both the microphone and the camera are still missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.setEnableAudio(true);
        view.setEnableVideo(true);
        view.setUid(5);
        view.setRenderModel(1);
        view.setChannelId("room");
        view.joinChannel();
        // The join is held and just one permission, the microphone, is asked for first.
        assertNull(engine().getSettings().get("joinChannel"));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The grant comes before the answer, so any check made after the answer finds the
        // permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        instance.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(engine().getSettings().get("joinChannel"));
        // The microphone answer starts the next step of the chain, a request for the camera alone;
        // the join still waits.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        instance.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Map<String, Object> settings = engine().getSettings();
        // Once the chain ends, audio, video and preview are all enabled, and the join goes ahead
        // with a null token because setToken was never called.
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(settings.get("audio"), settings.get("video"), settings.get("preview")));
        assertEquals(Arrays.asList(null, "room", null, 5), settings.get("joinChannel"));
    }

    /**
     * Grants the permission and then delivers a granted answer under the given request code.
     */
    private void answer(int requestCode, String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
        instance.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private String lastAsked() {
        // Reads the first permission of the most recent request.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void cameraChainedAfterLocalUidShowsItWithoutRenderModelOrUid() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.setEnableAudio(true);
        view.setLocalUid(7);
        answer(2, Manifest.permission.RECORD_AUDIO);
        assertEquals(Manifest.permission.CAMERA, lastAsked());
        answer(1, Manifest.permission.CAMERA);
        VideoCanvas local = (VideoCanvas) engine().getSettings().get("setupLocalVideo");
        // The local canvas gets render mode 1 and uid 7, although setRenderModel and setUid were
        // never called in this test.
        assertEquals(Arrays.asList(1, 7), Arrays.asList(local.renderMode, local.uid));
    }

    @Test
    public void enableVideoAfterTheAudioAnswerAsksForTheCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.setEnableAudio(true);
        answer(2, Manifest.permission.RECORD_AUDIO);
        view.setUid(5);
        view.setRenderModel(1);
        view.setEnableVideo(true);
        // Turning video on after the microphone answer still leads to a camera request.
        assertEquals(Manifest.permission.CAMERA, lastAsked());
    }

    @Test
    public void localUidJoinGoesAheadOnceTheCohostAnswersAreIn() {
        // Nothing is granted here; the answers arrive under request codes 4 and 5.
        view.setUid(5);
        view.setChannelId("room");
        view.setLocalUid(5);
        view.joinChannel();
        answer(4, Manifest.permission.RECORD_AUDIO);
        // The microphone answer alone does not release the join.
        assertNull(engine().getSettings().get("joinChannel"));
        answer(5, Manifest.permission.CAMERA);
        assertEquals(Arrays.asList(null, "room", null, 5), engine().getSettings().get("joinChannel"));
    }

    @Test
    public void localUidJoinGoesAheadOnTheMicrophoneWhenTheCameraIsGranted() {
        // The camera is already held, so only the microphone answer is needed before the join.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view.setUid(5);
        view.setChannelId("room");
        view.setLocalUid(5);
        view.joinChannel();
        assertNull(engine().getSettings().get("joinChannel"));
        answer(4, Manifest.permission.RECORD_AUDIO);
        assertEquals(Arrays.asList(null, "room", null, 5), engine().getSettings().get("joinChannel"));
    }
}
