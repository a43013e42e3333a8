/*
 * Tests the TXAgoraEngineKit Weex module against the shared RtcEngine from
 * AgoraEngineKit.sharedInstance. It covers event forwarding to a JS callback, settings that pass
 * straight through, per-key defaults for partial option objects, audio recording paths and URL
 * downloads. Every callback answer, whether through invoke or invokeAndKeepAlive, lands in answers
 * in order. The engine exposes what it was told through getSettings. tearDown destroys the shared
 * engine after each test.
 */
package com.tx.agora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoEncoderConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TXAgoraEngineKitTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final TXAgoraEngineKit module = new TXAgoraEngineKit();
    private final List<Object> answers = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override public void invoke(Object data) { answers.add(data); }
        @Override public void invokeAndKeepAlive(Object data) { answers.add(data); }
    };

    {
        // Runs before every test: it ties the module to an activity and marks external storage
        // mounted, which recording and download paths under that storage need.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        AgoraEngineKit.sharedInstance(activity).destroyRtc();
    }

    private RtcEngine engine() {
        return AgoraEngineKit.sharedInstance(activity).getRtcEngine();
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    @Test
    public void joinPassesEngineEventsToTheCallbackThenLeavesAndDestroys() {
        // joinChannel returns 0 and itself produces the first answer, a join success with uid 7
        // and elapsed 0.
        assertEquals(0, module.joinChannel("tok", "room", "info", 7, callback));
        RtcEngine engine = engine();
        assertEquals("rtc-app-id", engine.getAppId());
        IRtcEngineEventHandler remote = engine.getEventHandler();
        remote.onUserJoined(9, 40);
        IRtcEngineEventHandler.AudioVolumeInfo speaker = new IRtcEngineEventHandler.AudioVolumeInfo();
        speaker.uid = 9;
        speaker.volume = 80;
        speaker.channelId = "room";
        remote.onAudioVolumeIndication(new IRtcEngineEventHandler.AudioVolumeInfo[]{speaker}, 90);
        IRtcEngineEventHandler.RemoteVideoStats stats = new IRtcEngineEventHandler.RemoteVideoStats();
        stats.uid = 9;
        stats.width = 640;
        remote.onRemoteVideoStats(stats);
        remote.onConnectionStateChanged(3, 2);
        remote.onClientRoleChanged(2, 1);
        remote.onAudioMixingStateChanged(710, 0);
        remote.onAudioRouteChanged(3);
        remote.onUserOffline(9, 1);
        // Advancing the clock 5 s makes the leave event report duration 5.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        module.leaveChannel();

        assertEquals(Arrays.asList(
                json("{type:'onJoinChannelSuccess',channel:'room',uid:7,elapsed:0}"),
                json("{type:'onUserJoined',uid:9,elapsed:40}"),
                json("{type:'onAudioVolumeIndication',totalVolume:90,"
                        + "userVolumes:[{uid:9,volume:80,channelId:'room',vad:0}]}"),
                json("{type:'onRemoteVideoStats',stats:'" + new com.google.gson.Gson().toJson(stats) + "'}"),
                json("{type:'onConnectionStateChanged',state:3,reason:2}"),
                json("{type:'onClientRoleChanged',oldRole:2,newRole:1}"),
                json("{type:'onAudioMixingStateChanged',state:710,errorCode:0}"),
                json("{type:'onAudioRouteChanged',route:3}"),
                json("{type:'onUserOffline',uid:9,reason:1}"),
                json("{type:'onLeaveChannel',duration:5}")), answers);

        module.destroyRtc();
        // destroyRtc detaches the handler, and the next sharedInstance call builds a new engine.
        assertNull(engine.getEventHandler());
        assertNotSame(engine, engine());
    }

    @Test
    public void settingsThroughTheModuleReachTheEngine() {
        module.enableAudio();
        module.disableVideo();
        module.startPreview();
        module.switchCamera();
        module.setAudioProfile(1, 3);
        module.setChannelProfile(1);
        module.setClientRole(2);
        module.enableInEarMonitoring(true);
        module.setInEarMonitoringVolume(60);
        module.adjustRecordingSignalVolume(80);
        module.adjustUserPlaybackSignalVolume(9, 30);
        module.muteLocalAudioStream(true);
        module.muteRemoteVideoStream(9, true);
        module.setDefaultMuteAllRemoteAudioStreams(true);
        module.setLocalRenderMode(2);
        module.setRemoteRenderMode(9, 1, 2);
        module.setEnableSpeakerphone(true);
        module.setCameraTorchOn(true);
        module.addPublishStreamUrl("rtmp://cdn/live", true);
        module.setLocalVoiceReverbPreset(3);
        module.setAudioEffectPreset(4);

        // One switchCamera leaves frontCamera false. Calls with several arguments are stored as
        // arrays, such as adjustUserPlaybackSignalVolume [9,30].
        Map<String, Object> expected = JSON.parseObject("{audio:true,video:false,preview:true,frontCamera:false,"
                + "setAudioProfile:[1,3],setChannelProfile:1,setClientRole:2,enableInEarMonitoring:true,"
                + "setInEarMonitoringVolume:60,adjustRecordingSignalVolume:80,adjustUserPlaybackSignalVolume:[9,30],"
                + "muteLocalAudioStream:true,muteRemoteVideoStream:[9,true],setDefaultMuteAllRemoteAudioStreams:true,"
                + "setLocalRenderMode:2,setRemoteRenderMode:[9,1,2],setEnableSpeakerphone:true,setCameraTorchOn:true,"
                + "addPublishStreamUrl:['rtmp://cdn/live',true],setLocalVoiceReverbPreset:3,setAudioEffectPreset:4}");
        assertEquals(expected, new JSONObject(engine().getSettings()));
        assertTrue(module.isSpeakerphoneEnabled());
    }

    @Test
    public void optionsFallBackPerAbsentKey() {
        // An empty object gives 320x480, 24 fps, bitrate 0 and fixed portrait.
        module.setVideoEncoderConfiguration(json("{}"));
        VideoEncoderConfiguration config = (VideoEncoderConfiguration) engine().getSettings().get("setVideoEncoderConfiguration");
        assertEquals(Arrays.asList(320, 480, 24, 0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT),
                Arrays.asList(config.dimensions.width, config.dimensions.height, config.frameRate, config.bitrate, config.orientationMode));
        // Each absent key falls back on its own: with model 1 and frameRate 30 the width stays 320
        // and the orientation becomes fixed landscape. model 0 gives adaptive.
        module.setVideoEncoderConfiguration(json("{model:1,frameRate:30}"));
        config = (VideoEncoderConfiguration) engine().getSettings().get("setVideoEncoderConfiguration");
        assertEquals(Arrays.asList(320, 30, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE),
                Arrays.asList(config.dimensions.width, config.frameRate, config.orientationMode));
        module.setVideoEncoderConfiguration(json("{model:0}"));
        config = (VideoEncoderConfiguration) engine().getSettings().get("setVideoEncoderConfiguration");
        assertEquals(VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE, config.orientationMode);

        // With only a file path, playEffect and startAudioMixing fill every other argument with
        // the values listed.
        module.playEffect(json("{filePath:'a.mp3'}"));
        assertEquals(Arrays.asList("a.mp3", 0, 1.0, 0.0, 50, true), engine().getAudioEffectManager().getEffects().get(0));
        module.startAudioMixing(json("{filePath:'m.mp3',loopBack:true}"));
        assertEquals(Arrays.asList("m.mp3", true, false, -1), engine().getSettings().get("startAudioMixing"));

        List<Integer> levels = new ArrayList<>();
        // The contrast float is mapped to a level: 0.2 gives 0, 0.33 and 0.5 give 1, and 0.66 and
        // 0.8 give 2.
        for (float contrast : new float[]{0.2f, 0.33f, 0.5f, 0.66f, 0.8f}) {
            module.setBeautyEffectOptions(true, contrast, 0.4f, 0.5f, 0.6f);
            List<?> beauty = (List<?>) engine().getSettings().get("setBeautyEffectOptions");
            levels.add(((BeautyOptions) beauty.get(1)).lighteningContrastLevel);
        }
        assertEquals(Arrays.asList(0, 1, 1, 2, 2), levels);
    }

    @Test
    public void audioRecordingAnswersPathAndEngineCode() {
        // Empty options record to agoraAudioDir/<digits>.wav under external storage at 48000 with
        // 1, and the answer carries code 0.
        module.startAudioRecording(json("{}"), callback);
        String path = ((JSONObject) answers.get(0)).getString("path");
        assertTrue(path, path.matches(Environment.getExternalStorageDirectory() + "/agoraAudioDir/\\d+\\.wav"));
        assertEquals(0, ((JSONObject) answers.get(0)).get("code"));
        assertEquals(Arrays.asList(path, 48000, 1), engine().getSettings().get("startAudioRecording"));
        // A path in a folder that does not exist answers code -2 and echoes the path given.
        module.startAudioRecording(json("{path:'/no/such/dir/a.wav',sampleRate:32}"), callback);
        assertEquals(json("{path:'/no/such/dir/a.wav',code:-2}"), answers.get(1));
    }

    /** Serves "body of <path>" with its length; "chunked" paths without one, "missing" ones as 404. */
    private String download(int expected, String... paths) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes();
            // Per HttpServer, a length of -1 sends no body, used for the 404, and 0 sends a
            // chunked body with no length header.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200,
                    path.contains("missing") ? -1 : path.contains("chunked") ? 0 : body.length);
            if (!path.contains("missing")) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The paths array is rewritten in place into full URLs and joined with commas for
            // downloadUrls.
            for (int i = 0; i < paths.length; i++) paths[i] = base + paths[i];
            module.downloadUrls(String.join(",", paths), callback);
            // Polls up to 250 times at 20 ms, about 5 s, draining the main looper until the
            // expected number of answers arrive.
            for (int i = 0; i < 250 && answers.size() < expected; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped even if waiting fails; base is returned so tests can rebuild the expected
            // URLs.
            server.stop(0);
        }
        return base;
    }

    @Test
    public void downloadsEachUrlIntoDownloadFolder() throws Exception {
        download(2, "/a.txt", "/b.txt");
        // Each file lands in Download under its last URL segment. filePath is compared as a
        // string, so the canonical storage path is used.
        File dir = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Download");
        Set<String> names = new HashSet<>();
        // Downloads can finish in any order, so names are gathered into a set instead of being
        // checked by position.
        for (Object answer : answers) {
            String url = ((JSONObject) answer).getString("url");
            String name = url.substring(url.lastIndexOf('/') + 1);
            names.add(name);
            assertEquals(new File(dir, name).toString(), ((JSONObject) answer).getString("filePath"));
            assertEquals("body of /" + name, new String(Files.readAllBytes(new File(dir, name).toPath())));
        }
        assertEquals(2, answers.size());
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), names);
    }

    @Test
    public void downloadWithoutLengthIsReportedWhenComplete() throws Exception {
        // A body without a length header is still reported, once, when it is complete.
        String base = download(1, "/chunked.txt");
        File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Download/chunked.txt");
        assertEquals(Arrays.asList(json("{url:'" + base + "/chunked.txt',filePath:'" + file + "'}")), answers);
        assertEquals("body of /chunked.txt", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void failedDownloadIsReportedToTheCallback() throws Exception {
        String base = download(1, "/missing.txt");
        assertEquals(1, answers.size());
        assertEquals(base + "/missing.txt", ((JSONObject) answers.get(0)).getString("url"));
        // A 404 produces one answer that carries the url and an error text naming FileNotFound.
        assertTrue(answers.get(0).toString(), ((JSONObject) answers.get(0)).getString("error").contains("FileNotFound"));
    }
}
