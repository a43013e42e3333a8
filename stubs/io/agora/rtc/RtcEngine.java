// Stand-in for the RTC engine (a media engine and cloud service with Android-native libraries).
// It keeps what it is given (each setting under the name of the call that set it, the canvases,
// the pushed external frames) and answers with the acknowledgement computed from that input:
// joinChannel reports onJoinChannelSuccess(channel, uid, elapsed), leaveChannel reports
// onLeaveChannel with the seconds spent in the channel. What a remote side would send (users,
// volumes, stats) comes only from a test's own call on getEventHandler().
package io.agora.rtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static RtcEngine sEngine;

    private final Context mContext;
    private final String mAppId;
    private IRtcEngineEventHandler mHandler;
    private final AudioEffectManager mAudioEffectManager = new AudioEffectManager();
    private final Map<String, Object> mSettings = Collections.synchronizedMap(new HashMap<>());
    private final Map<Integer, VideoCanvas> mRemoteCanvases = Collections.synchronizedMap(new HashMap<>());
    private final List<AgoraVideoFrame> mPushedFrames = Collections.synchronizedList(new ArrayList<>());
    private long mJoinedAt = -1;

    private RtcEngine(Context context, String appId, IRtcEngineEventHandler handler) {
        mContext = context;
        mAppId = appId;
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        sEngine = new RtcEngine(context, appId, handler);
        return sEngine;
    }

    /** Releases the current engine: it sends no more events. */
    public static synchronized void destroy() {
        if (sEngine != null) {
            sEngine.mHandler = null;
            sEngine = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    private int keep(String name, Object value) {
        mSettings.put(name, value);
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        long calledAt = SystemClock.elapsedRealtime();
        keep("joinChannel", Arrays.asList(token, channelName, optionalInfo, uid));
        mJoinedAt = SystemClock.elapsedRealtime();
        IRtcEngineEventHandler handler = mHandler;
        if (handler != null) {
            // This handler runs at once on the caller's thread, unlike the real engine, which
            // reports onJoinChannelSuccess later on its own callback thread; elapsed is only the
            // time the keep call took between the two clock reads.
            handler.onJoinChannelSuccess(channelName, uid, (int) (mJoinedAt - calledAt));
        }
        return 0;
    }

    public int leaveChannel() {
        if (mJoinedAt >= 0) {
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinedAt) / 1000);
            mJoinedAt = -1;
            mSettings.remove("joinChannel");
            IRtcEngineEventHandler handler = mHandler;
            if (handler != null) {
                // This callback is also synchronous, unlike the real engine's asynchronous one;
                // totalDuration is whole seconds rounded down, so a 2500 ms stay reports 2.
                handler.onLeaveChannel(stats);
            }
        }
        return 0;
    }

    public int enableAudio() { return keep("audio", true); }
    public int disableAudio() { return keep("audio", false); }
    public int enableVideo() { return keep("video", true); }
    public int disableVideo() { return keep("video", false); }
    public int startPreview() { return keep("preview", true); }
    public int stopPreview() { return keep("preview", false); }
    public int enableLocalAudio(boolean enabled) { return keep("enableLocalAudio", enabled); }
    public int enableLocalVideo(boolean enabled) { return keep("enableLocalVideo", enabled); }

    /** The front camera is used until the first switch. */
    public int switchCamera() {
        boolean front = !Boolean.FALSE.equals(mSettings.get("frontCamera"));
        return keep("frontCamera", !front);
    }

    public int setupLocalVideo(VideoCanvas canvas) { return keep("setupLocalVideo", canvas); }

    public int setupRemoteVideo(VideoCanvas canvas) {
        mRemoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public int setChannelProfile(int profile) { return keep("setChannelProfile", profile); }
    public int setClientRole(int role) { return keep("setClientRole", role); }
    public int setAudioProfile(int profile, int scenario) { return keep("setAudioProfile", Arrays.asList(profile, scenario)); }
    public int enableWebSdkInteroperability(boolean enabled) { return keep("enableWebSdkInteroperability", enabled); }
    public int enableInEarMonitoring(boolean enabled) { return keep("enableInEarMonitoring", enabled); }
    public int setInEarMonitoringVolume(int volume) { return keep("setInEarMonitoringVolume", volume); }
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) { return keep("setVideoEncoderConfiguration", config); }
    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) { return keep("setBeautyEffectOptions", Arrays.asList(enabled, options)); }
    public int addPublishStreamUrl(String url, boolean transcodingEnabled) { return keep("addPublishStreamUrl", Arrays.asList(url, transcodingEnabled)); }
    public int setLocalVoiceReverbPreset(int preset) { return keep("setLocalVoiceReverbPreset", preset); }
    public int setAudioEffectPreset(int preset) { return keep("setAudioEffectPreset", preset); }
    public int setLocalRenderMode(int renderMode) { return keep("setLocalRenderMode", renderMode); }
    public int setRemoteRenderMode(int uid, int renderMode, int mirrorMode) { return keep("setRemoteRenderMode", Arrays.asList(uid, renderMode, mirrorMode)); }

    public int startAudioRecording(String filePath, int sampleRate, int quality) {
        // The recording file can be written only where its folder exists.
        File parent = new File(filePath).getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return -2;
        }
        return keep("startAudioRecording", Arrays.asList(filePath, sampleRate, quality));
    }

    public int stopAudioRecording() {
        mSettings.remove("startAudioRecording");
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        keep("setAudioMixingPosition", 0);
        return keep("startAudioMixing", Arrays.asList(filePath, loopback, replace, cycle));
    }

    public int stopAudioMixing() {
        mSettings.remove("startAudioMixing");
        return 0;
    }

    public int pauseAudioMixing() { return keep("audioMixingPaused", true); }
    public int resumeAudioMixing() { return keep("audioMixingPaused", false); }

    public int adjustAudioMixingVolume(int volume) {
        keep("adjustAudioMixingPlayoutVolume", volume);
        return keep("adjustAudioMixingPublishVolume", volume);
    }

    public int adjustAudioMixingPlayoutVolume(int volume) { return keep("adjustAudioMixingPlayoutVolume", volume); }
    public int adjustAudioMixingPublishVolume(int volume) { return keep("adjustAudioMixingPublishVolume", volume); }
    public int getAudioMixingPlayoutVolume() { return intSetting("adjustAudioMixingPlayoutVolume", 100); }
    public int getAudioMixingPublishVolume() { return intSetting("adjustAudioMixingPublishVolume", 100); }

    /** The stand-in decodes no audio file, so a mixing file's length is unknown: 0. */
    public int getAudioMixingDuration() { return 0; }

    public int getAudioMixingCurrentPosition() { return intSetting("setAudioMixingPosition", 0); }
    public int setAudioMixingPosition(int pos) { return keep("setAudioMixingPosition", pos); }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) { return keep("setDefaultAudioRoutetoSpeakerphone", defaultToSpeaker); }
    public int setEnableSpeakerphone(boolean enabled) { return keep("setEnableSpeakerphone", enabled); }

    public boolean isSpeakerphoneEnabled() {
        Object on = mSettings.containsKey("setEnableSpeakerphone")
                ? mSettings.get("setEnableSpeakerphone") : mSettings.get("setDefaultAudioRoutetoSpeakerphone");
        // The answer is whatever was last set rather than the device's actual audio route, which
        // the real engine reports; with neither call made it gives false.
        return Boolean.TRUE.equals(on);
    }

    /** A torch needs a camera flash on this device. */
    public boolean isCameraTorchSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public int setCameraTorchOn(boolean isOn) { return keep("setCameraTorchOn", isOn); }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) { return keep("enableAudioVolumeIndication", Arrays.asList(interval, smooth, reportVad)); }
    public int adjustRecordingSignalVolume(int volume) { return keep("adjustRecordingSignalVolume", volume); }
    public int adjustPlaybackSignalVolume(int volume) { return keep("adjustPlaybackSignalVolume", volume); }
    public int adjustUserPlaybackSignalVolume(int uid, int volume) { return keep("adjustUserPlaybackSignalVolume", Arrays.asList(uid, volume)); }

    public int muteLocalAudioStream(boolean muted) { return keep("muteLocalAudioStream", muted); }
    public int muteLocalVideoStream(boolean muted) { return keep("muteLocalVideoStream", muted); }
    public int muteRemoteAudioStream(int uid, boolean muted) { return keep("muteRemoteAudioStream", Arrays.asList(uid, muted)); }
    public int muteRemoteVideoStream(int uid, boolean muted) { return keep("muteRemoteVideoStream", Arrays.asList(uid, muted)); }
    public int muteAllRemoteAudioStreams(boolean muted) { return keep("muteAllRemoteAudioStreams", muted); }
    public int muteAllRemoteVideoStreams(boolean muted) { return keep("muteAllRemoteVideoStreams", muted); }
    public int setDefaultMuteAllRemoteAudioStreams(boolean muted) { return keep("setDefaultMuteAllRemoteAudioStreams", muted); }
    public int setDefaultMuteAllRemoteVideoStreams(boolean muted) { return keep("setDefaultMuteAllRemoteVideoStreams", muted); }

    public AudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    /** Video frames then come from the app through pushExternalVideoFrame instead of the camera. */
    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
        keep("setExternalVideoSource", Arrays.asList(enable, useTexture, pushMode));
    }

    /** Takes a frame only while an external source in push mode is set. */
    public boolean pushExternalVideoFrame(AgoraVideoFrame frame) {
        List<?> source = (List<?>) mSettings.get("setExternalVideoSource");
        if (source == null || !(Boolean) source.get(0) || !(Boolean) source.get(2)) {
            return false;
        }
        mPushedFrames.add(frame);
        return true;
    }

    private int intSetting(String name, int unset) {
        Object value = mSettings.get(name);
        return value == null ? unset : (Integer) value;
    }

    // What the engine was given, for a test to read.

    public String getAppId() {
        return mAppId;
    }

    /** Each setting under the name of the call that set it (several arguments as a list). */
    public Map<String, Object> getSettings() {
        return mSettings;
    }

    public VideoCanvas getRemoteVideo(int uid) {
        return mRemoteCanvases.get(uid);
    }

    public List<AgoraVideoFrame> getPushedFrames() {
        return mPushedFrames;
    }

    /** The handler the engine was created with: a test plays the remote side through it. */
    public IRtcEngineEventHandler getEventHandler() {
        return mHandler;
    }
}
