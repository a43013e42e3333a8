/*
 * Exposes RKCloud video conferencing to JavaScript as "RongKCloudConference". Most calls are
 * posted to the UI queue thread and passed to one shared RKCloudConference instance, while
 * conference callbacks come back as device events named after each callback. Joining a room sets
 * the keep-screen-on flag on the current activity. Leaving, or any member reporting EVICTED or
 * CLOSE, leaves the room and clears the flag. Video surfaces are bound by nativeId:
 * setVideoDisplay searches the activity's view tree for the ReactVideoViewGroup carrying that id
 * and attaches the SDK renderer there. A headset listener registered at construction calls
 * changeAudioOutput(1) on each status it receives.
 */
package com.pelmeto.internethospital_rn.rctexports.rkcloud;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelmeto.internethospital_rn.headset.HeadsetManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvodor.conference.RKCloudConfMemberState;
import com.calvodor.conference.RKCloudConference;
import com.calvodor.conference.RKConfMediaType;
import com.calvodor.conference.RKConfMuteType;
import com.calvodor.conference.RKConfVideoQuality;
import com.calvodor.conference.interfaces.RKCloudConfCallback;

import java.util.HashMap;
import java.util.Map;

import net.qiujuer.genius.kit.handler.Run;

import org.webrtc.SurfaceViewRenderer;

public class RKCloudConferenceModule extends ReactContextBaseJavaModule {

    /**
     * Static and overwritten by each new module, so callbacks and event emission use the most
     * recently created context.
     */
    private static ReactApplicationContext reactContext;
    private static final String TAG = "RKCloudConferenceModule";
    /**
     * One SDK instance, fetched when the class loads and shared by every module instance.
     */
    private static final RKCloudConference RKCloudConferenceInstance = RKCloudConference.getInstance();
    private int currVolume = 0;
    private HeadsetManager.HeadsetStatusListener headsetListener;

    public RKCloudConferenceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Render mode 1 is set here and again right after the SDK's init in init(), so both paths
        // leave the SDK in mode 1.
        RKCloudConferenceInstance.setVideoRenderMode(1);

        // The listener ignores the status it is given and asks for speaker output.
        // changeAudioOutput reads the headset status itself, so a status of 1 or 2 still turns the
        // speaker off.
        HeadsetManager.getInstance().addListener(headsetListener = status -> {
            changeAudioOutput(1);
        });
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Removes the listener added in the constructor, so the shared HeadsetManager stops
        // calling into this module once the bridge is destroyed.
        HeadsetManager.getInstance().removeListener(headsetListener);
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exported; JavaScript receives an empty map.
        final Map<String, Object> constants = new HashMap<>();
        return constants;
    }

    private void sendEvent(ReactContext reactContext, String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        return "RongKCloudConference";
    }

    @ReactMethod
    public void init() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.init();
            RKCloudConferenceInstance.setVideoRenderMode(1);
        });
    }

    @ReactMethod
    public void unInit() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.unInit();
        });
    }

    @ReactMethod
    public void setVideoQuality(Integer videoQuality) {
        // The integer is used as an index into RKConfVideoQuality.values(), so 0 picks the first
        // constant. An index outside the enum's range throws ArrayIndexOutOfBoundsException here,
        // and a null Integer throws on unboxing.
        RKConfVideoQuality quality = RKConfVideoQuality.values()[videoQuality];
        RKCloudConferenceInstance.setVideoQuality(quality);
    }

    // 加入会议
    @ReactMethod
    public void joinRoom(String roomId) {
        reactContext.runOnUiQueueThread(() -> {
            // Keeps the screen on when an activity is attached. The flag is cleared in leaveRoom
            // and when a member reports EVICTED or CLOSE.
            Activity activity = this.getCurrentActivity();
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            _joinRoom(roomId);
        });
    }

    /**
     * Called only from joinRoom, already on the UI queue thread. Each callback becomes a device
     * event named after it. The payload is a WritableMap, or null for join and leave success.
     */
    private void _joinRoom(String roomId) {

        RKCloudConferenceInstance.joinRoom(roomId, new RKCloudConfCallback() {
            // 会议中的错误
            @Override
            public void onConfErrorCallBack(int errorCode) {
                WritableMap params = Arguments.createMap();
                params.putInt("errorCode", errorCode);
                sendEvent(reactContext, "OnConfErrorCallBack", params);
            }

            @Override
            public void onConfMemberRequireRenderCallBack(String attendeeAccount) {
                WritableMap params = Arguments.createMap();
                params.putString("username", attendeeAccount);
                sendEvent(reactContext, "OnConfMemberRequireRenderCallBack", params);
            }

            // 会议人员改变
            @Override
            public void onConfMemberStateChangeCallBack(String attendeeAccount, RKCloudConfMemberState rkCloudConfMemberState) {
                // This check applies to every attendeeAccount, not just the local user. On EVICTED
                // or CLOSE the module leaves the room and clears the screen flag through
                // Run.onUiSync, and JavaScript still receives the state event afterwards in this
                // method.
                if (rkCloudConfMemberState == RKCloudConfMemberState.CONF_MEMBER_STATE_EVICTED || rkCloudConfMemberState == RKCloudConfMemberState.CONF_MEMBER_STATE_CLOSE) {
                    Run.onUiSync(() -> {
                        RKCloudConferenceInstance.leaveRoom();
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }
                WritableMap params = Arguments.createMap();
                params.putString("username", attendeeAccount);
                // The state is sent as the value's toString() text, so JavaScript must match on
                // that text.
                params.putString("state", rkCloudConfMemberState.toString());
                sendEvent(reactContext, "OnConfMemberStateChangeCallBack", params);
            }

            // 进入会议成功
            @Override
            public void onConfJoinRoomSuccess() {
                sendEvent(reactContext, "OnConfJoinRoomSuccess", null);

            }

            // 退出会议
            @Override
            public void onConfLeaveRoomSuccess() {
                sendEvent(reactContext, "OnConfLeaveRoomSuccess", null);
            }
        });
    }

    // 切换输出设备
    @ReactMethod
    public void changeAudioOutput(Integer outputType) {
        AudioManager audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
        // The speaker turns on only when outputType is nonzero and the headset status is neither 1
        // nor 2. For example, outputType 1 with status 0 turns it on, outputType 1 with status 2
        // turns it off, and outputType 0 always turns it off.
        int headsetStatus = HeadsetManager.getInstance().getHeadsetStatus(reactContext);
        try {
            // 请求外放且未插入耳机时外放，否则关闭外放
            if (outputType != 0 && headsetStatus != 1 && headsetStatus != 2) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }

        } catch (Exception e) {
            // Any exception here, including a null outputType failing to unbox inside the try, is
            // only printed; JavaScript receives no error.
            e.printStackTrace();
        }
    }

    // 设置WebRTCVideoView
    @ReactMethod
    public void setVideoDisplay(String nativeId) {
        // An empty id does nothing. The lookup walks the activity's content view on the UI thread;
        // with no activity attached there is none to walk.
        if (nativeId.isEmpty()) {
            return;
        }
        reactContext.runOnUiQueueThread(() -> {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            // The search starts from the activity's content root. The first matching group in
            // depth-first order is used, and if none matches, nothing is bound.
            ReactVideoViewGroup rkViewGroup = getVideoView(activity.findViewById(android.R.id.content), nativeId);
            if (rkViewGroup != null) {
                // Children from an earlier binding are dropped before the SDK attaches its
                // renderer for this id.
                rkViewGroup.removeAllViews();
                RKCloudConferenceInstance.setVideoDisplay(nativeId, rkViewGroup);
                // 设置 zOrderOnTop
                SurfaceViewRenderer videoView = rkViewGroup.getVideoView(rkViewGroup);
                if (videoView != null) {
                    videoView.setZOrderOnTop(rkViewGroup.zOrderOnTop);
                    videoView.setZOrderMediaOverlay(rkViewGroup.zOrderOnTop);
                }
            }
        });
    }

    @ReactMethod
    public void leaveRoom(Promise promise) {
        reactContext.runOnUiQueueThread(() -> {
            // Resolves with whatever the SDK's leaveRoom returns, before the screen flag is
            // cleared.
            promise.resolve(RKCloudConferenceInstance.leaveRoom());
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void switchVideoQuality(Integer videoQuality) {
        // Uses the same ordinal mapping as setVideoQuality. The conversion happens on the calling
        // thread, so a bad index throws there and nothing is posted to the UI queue.
        RKConfVideoQuality quality = RKConfVideoQuality.values()[videoQuality];
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.switchVideoQuality(quality);
        });
    }

    @ReactMethod
    public void setVideoRenderMode(Integer videoRenderMode) {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.setVideoRenderMode(videoRenderMode);
        });

    }

    @ReactMethod
    public void selectVideoCapture(Integer selectIndex) {
        // The index is checked against the capture list read now, and the list is read again on
        // the UI queue to pick the name. For example, with two cameras index 1 selects the second
        // name and index 2 is ignored.
        if (RKCloudConferenceInstance.enumVideoCapture().length > selectIndex) {
            reactContext.runOnUiQueueThread(() -> {
                String name = RKCloudConferenceInstance.enumVideoCapture()[selectIndex];
                RKCloudConferenceInstance.selectVideoCapture(name);
            });
        }
    }

    @ReactMethod
    public void stopCamera() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.stopCamera();
        });
    }

    @ReactMethod
    public void startCamera() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.startCamera();
        });
    }

    @ReactMethod
    public void switchMediaTo(String mediaType) {
        reactContext.runOnUiQueueThread(() -> {
            // Only the exact strings "VIDEO" and "AUDIO" switch media; any other value does
            // nothing.
            if (mediaType.equals("VIDEO")) {
                RKCloudConferenceInstance.switchMediaTo(RKConfMediaType.CONF_MEDIA_TYPE_VIDEO);
            }

            if (mediaType.equals("AUDIO")) {
                RKCloudConferenceInstance.switchMediaTo(RKConfMediaType.CONF_MEDIA_TYPE_AUDIO);
            }
        });
    }

    @ReactMethod
    public void mute(boolean mute, String muteType) {
        RKConfMuteType confMuteType;
        // Any muteType other than "VIDEO" or "AUDIO" maps to CONF_MUTE_TYPE_ALL, so "ALL" or ""
        // mute everything. A null muteType throws NullPointerException at the switch.
        switch (muteType) {
            case "VIDEO": {
                confMuteType = RKConfMuteType.CONF_MUTE_TYPE_VIDEO;
                break;
            }
            case "AUDIO": {
                confMuteType = RKConfMuteType.CONF_MUTE_TYPE_AUDIO;
                break;
            }
            default: {
                confMuteType = RKConfMuteType.CONF_MUTE_TYPE_ALL;
            }
        }
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.mute(mute, confMuteType);
        });
    }


    /**
     * Depth-first search for the ReactVideoViewGroup whose nativeId equals the given id. A
     * ReactVideoViewGroup with a different id ends its branch, so groups nested inside it are
     * never searched. Plain views that are not ViewGroups also end their branch with null.
     */
    private ReactVideoViewGroup getVideoView(View view, String nativeId) {
        // base case
        if (view instanceof ReactVideoViewGroup) {
            ReactVideoViewGroup rkViewGroup = (ReactVideoViewGroup) view;
            if (nativeId.equals(rkViewGroup.nativeId)) {
                return rkViewGroup;
            }
            return null;
        }

        // recursive case
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                ReactVideoViewGroup rkViewGroup = getVideoView(child, nativeId);
                if (rkViewGroup != null) {
                    return rkViewGroup;
                }
            }
        }

        // default case
        return null;
    }


}
