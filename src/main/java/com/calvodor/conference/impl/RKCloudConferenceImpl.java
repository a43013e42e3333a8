/*
 * Conference state kept on top of the RKCloud signalling connection. init registers the singleton
 * as RKCloud's message listener, and joinRoom sends a join request and stores the callback. The
 * server's join answer then sets state START, fills the attendee map and replays the existing
 * members to the callback. A non-null callback means a join is pending or active; inRoom also
 * needs START, and the camera, media and mute calls check it. Member messages update the map and
 * are forwarded, own mic and camera changes are sent as state commands, and leaveRoom clears
 * everything and posts its success.
 */
package com.calvodor.conference.impl;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.calvodor.conference.RKCloudConfConfig;
import com.calvodor.conference.RKCloudConfErrorCode;
import com.calvodor.conference.RKCloudConfInfo;
import com.calvodor.conference.RKCloudConfMemberState;
import com.calvodor.conference.RKCloudConfMessage;
import com.calvodor.conference.RKCloudConfState;
import com.calvodor.conference.RKCloudConfUserObj;
import com.calvodor.conference.RKCloudConference;
import com.calvodor.conference.RKConfMediaType;
import com.calvodor.conference.RKConfMuteType;
import com.calvodor.conference.RKConfVideoQuality;
import com.calvodor.conference.interfaces.RKCloudConfCallback;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 会议的实现：通过 RKCloud 与服务器的连接入会、退会并收发成员状态。
 * 所有方法和回调都在主线程。
 */
public class RKCloudConferenceImpl extends RKCloudConference implements RKCloud.OnMessageListener {
    private static final String TAG = "RKCloudConference";
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final RKCloudConferenceImpl instance = new RKCloudConferenceImpl();

    /**
     * Stays the same object across joins; getConferenceInfo returns it directly.
     */
    private final RKCloudConfInfo confInfo = new RKCloudConfInfo();
    /**
     * Insertion order is kept, so the replay after a join walks members in the order the server
     * listed them.
     */
    private final Map<String, RKCloudConfUserObj> attendees = new LinkedHashMap<>();// 当前与会成员（含自己）
    private RKCloudConfConfig confConfig;// 当前会议的配置
    /**
     * Set as soon as the join request is sent, before the server answers, so a non-null value
     * alone does not mean the state is START.
     */
    private RKCloudConfCallback callback;// 入会后的回调，为空表示不在会议中
    private String account;// 自己的账号
    private boolean inited = false;
    int renderMode;// 视频显示模式
    RKConfVideoQuality videoQuality;// 视频质量
    String videoCapture;// 选中的摄像头

    public static RKCloudConference getInstance() {
        return instance;
    }

    @Override
    public String sdkVision() {
        return SDK_VERSION;
    }

    /**
     * Refused while a join is pending or active. Registering replaces any other RKCloud listener.
     * No connection is opened here, so RKCloud.init must have succeeded before joinRoom can send.
     */
    @Override
    public boolean init() {
        if (callback != null) {
            return false;
        }
        inited = true;
        RKCloud.setOnMessageListener(this);
        confInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_INIT);
        RKCloudLog.i(TAG, "init " + SDK_VERSION);
        return true;
    }

    @Override
    public void unInit() {
        // Runs first so the leave is sent while the listener is still registered; it does nothing
        // when no join is set.
        leaveRoom();
        inited = false;
        RKCloud.setOnMessageListener(null);
        confInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_INIT);
        RKCloudLog.i(TAG, "unInit");
    }

    /**
     * Needs init and no join already set. Success only means the request went to the send queue;
     * the outcome arrives later through onMessage as a join answer, and account and callback are
     * stored only when the send was accepted.
     */
    @Override
    public boolean joinRoom(String attendeeAccount, RKCloudConfCallback conferenceCallback) {
        if (!inited || callback != null) {
            RKCloudLog.w(TAG, "joinRoom " + attendeeAccount + " refused: inited " + inited);
            return false;
        }
        try {
            if (!RKCloud.send(new JSONObject().put("cmd", "join").put("account", attendeeAccount))) {
                RKCloudLog.w(TAG, "joinRoom " + attendeeAccount + ": not connected");
                return false;
            }
        } catch (JSONException e) {
            return false;
        }
        account = attendeeAccount;
        callback = conferenceCallback;
        RKCloudLog.i(TAG, "joinRoom " + attendeeAccount);
        return true;
    }

    @Override
    public void onMessage(JSONObject message) {
        // Messages are dropped while no join is set, and a cmd value not handled by the switch is
        // ignored.
        if (callback == null) {
            return;
        }
        switch (message.optString("cmd")) {
            case "join":
                onJoinAnswer(message);
                break;
            case "member":
                onMemberState(message);
                break;
        }
    }

    // 服务器对入会的应答：成功时带会议配置和已在会议中的成员
    private void onJoinAnswer(JSONObject message) {
        // A repeated answer after the state is START is ignored.
        if (inRoom()) {
            return;
        }
        // A missing code falls back to CONF_ERROR_NO_REASON; only 0 counts as success.
        int code = message.optInt("code", RKCloudConfErrorCode.CONF_ERROR_NO_REASON);
        if (code != 0) {
            RKCloudLog.e(TAG, "joinRoom " + account + " fail " + code);
            // Callback and account are cleared before the error is reported, so the listener may
            // call joinRoom again from inside onConfErrorCallBack.
            RKCloudConfCallback cb = callback;
            callback = null;
            account = null;
            cb.onConfErrorCallBack(code);
            return;
        }
        // A successful answer must carry a config object; keys missing from it get the opt
        // defaults.
        JSONObject config = message.optJSONObject("config");
        confConfig = new RKCloudConfConfig();
        confConfig.setRoomId(config.optString(RKCloudConfConfig.ROOMID));
        confConfig.setIceServer(config.optString(RKCloudConfConfig.ICESERVER));
        confConfig.setMsServer(config.optString(RKCloudConfConfig.MSSERVER));
        confConfig.setWs(config.optInt(RKCloudConfConfig.WSERVER));
        confConfig.setWss(config.optInt(RKCloudConfConfig.WSSERVER));
        // Self goes in first with mic and camera on (1, 1); a server member with the same account
        // would replace that entry.
        attendees.clear();
        attendees.put(account, new RKCloudConfUserObj(account, 1, 1));
        JSONArray members = message.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            RKCloudConfUserObj user = toUser(members.optJSONObject(i));
            attendees.put(user.getAttendeeAccount(), user);
        }
        confInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_START);
        RKCloudLog.i(TAG, "joined room " + confConfig.getRoomId() + " ms " + confConfig.getMsServer());
        callback.onConfJoinRoomSuccess();
        // Iterates a copy because a callback may call leaveRoom, which clears attendees; the null
        // check stops the replay once that has happened.
        for (RKCloudConfUserObj user : attendees.values().toArray(new RKCloudConfUserObj[0])) {
            if (callback == null) {
                break;
            }
            // Self is not reported; every other member gets JOIN, then a render request when its
            // camera state is 1.
            if (!user.getAttendeeAccount().equals(account)) {
                callback.onConfMemberStateChangeCallBack(user.getAttendeeAccount(), RKCloudConfMemberState.CONF_MEMBER_STATE_JOIN);
                if (callback != null && user.getMemberCameraState() == 1) {
                    callback.onConfMemberRequireRenderCallBack(user.getAttendeeAccount());
                }
            }
        }
    }

    // 其他成员的状态变化，被踢出和会议关闭也从这里到达
    private void onMemberState(JSONObject message) {
        // Ignored until the join answer has moved the state to START.
        if (!inRoom()) {
            return;
        }
        String attendeeAccount = message.optString("account");
        // The state text is appended to the enum prefix, e.g. JOIN gives CONF_MEMBER_STATE_JOIN;
        // valueOf throws for a text with no matching constant.
        RKCloudConfMemberState state = RKCloudConfMemberState.valueOf("CONF_MEMBER_STATE_" + message.optString("state"));
        RKCloudConfUserObj user = attendees.get(attendeeAccount);
        // JOIN replaces any entry with one built from the message, and LEAVE removes it while user
        // keeps the removed object. Every other state updates mic and camera from the message,
        // keeping the current value when a key is absent.
        switch (state) {
            case CONF_MEMBER_STATE_JOIN:
                user = toUser(message);
                attendees.put(attendeeAccount, user);
                break;
            case CONF_MEMBER_STATE_LEAVE:
                attendees.remove(attendeeAccount);
                break;
            default:
                if (user != null) {
                    user.setMemberMicState(message.optInt("mic", user.getMemberMicState()));
                    user.setMemberCameraState(message.optInt("camera", user.getMemberCameraState()));
                    if (state == RKCloudConfMemberState.CONF_MEMBER_STATE_WEAKNET) {
                        user.setMemberNetState(RKCloudConfMessage.CONF_MEMBER_STATE_WEAKNET);
                    }
                }
        }
        RKCloudLog.d(TAG, "member " + attendeeAccount + " " + state);
        // The local copy keeps both calls on the same listener even if the first one leaves the
        // room and clears the field.
        RKCloudConfCallback cb = callback;
        cb.onConfMemberStateChangeCallBack(attendeeAccount, state);
        // A render request follows only JOIN or UNVMUTE, and only while the member's camera state
        // is 1.
        if (user != null && user.getMemberCameraState() == 1 && (state == RKCloudConfMemberState.CONF_MEMBER_STATE_JOIN
                || state == RKCloudConfMemberState.CONF_MEMBER_STATE_UNVMUTE)) {
            cb.onConfMemberRequireRenderCallBack(attendeeAccount);
        }
    }

    private static RKCloudConfUserObj toUser(JSONObject member) {
        // Mic and camera default to 1 when absent; any nonzero net value marks the member weak.
        RKCloudConfUserObj user = new RKCloudConfUserObj(member.optString("account"), member.optInt("mic", 1), member.optInt("camera", 1));
        if (member.optInt("net") != 0) {
            user.setMemberNetState(RKCloudConfMessage.CONF_MEMBER_STATE_WEAKNET);
        }
        return user;
    }

    private boolean inRoom() {
        return callback != null && confInfo.getCurrentConfState() == RKCloudConfState.CONF_STATE_START;
    }

    // 改变自己的麦克风或相机状态，有变化时告诉会议中的其他成员
    private void changeOwnState(boolean audio, boolean on) {
        // Expects a completed join so that own account has an entry; every caller checks inRoom
        // first.
        RKCloudConfUserObj self = attendees.get(account);
        int value = on ? 1 : 0;
        // Nothing is sent when the state already matches, so repeated calls with the same value
        // are idempotent.
        if (audio ? self.getMemberMicState() == value : self.getMemberCameraState() == value) {
            return;
        }
        if (audio) {
            self.setMemberMicState(value);
        } else {
            self.setMemberCameraState(value);
        }
        // Example: audio true with on false gives AMUTE; audio false with on true gives UNVMUTE.
        String state = audio ? (on ? "UNAMUTE" : "AMUTE") : (on ? "UNVMUTE" : "VMUTE");
        RKCloudLog.d(TAG, "own state " + state);
        try {
            // The local state is already changed, and a failed send is not reported.
            RKCloud.send(new JSONObject().put("cmd", "state").put("state", state));
        } catch (JSONException e) {
        }
    }

    @Override
    public void setVideoRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Override
    public void setVideoDisplay(String attendeeAccount, ViewGroup localview) {
        // Each call adds a new renderer filling localview; attendeeAccount is used only in the log
        // line.
        SurfaceViewRenderer renderer = new SurfaceViewRenderer(localview.getContext());
        localview.addView(renderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RKCloudLog.d(TAG, "setVideoDisplay " + attendeeAccount);
    }

    @Override
    public boolean startCamera() {
        if (!inRoom()) {
            return false;
        }
        changeOwnState(false, true);
        return true;
    }

    @Override
    public boolean stopCamera() {
        if (!inRoom()) {
            return false;
        }
        changeOwnState(false, false);
        return true;
    }

    @Override
    public boolean switchMediaTo(RKConfMediaType confMeidaType) {
        if (!inRoom()) {
            return false;
        }
        // Only VIDEO turns the camera on and any other media type turns it off; the mic is left
        // unchanged.
        changeOwnState(false, confMeidaType == RKConfMediaType.CONF_MEDIA_TYPE_VIDEO);
        return true;
    }

    @Override
    public boolean mute(boolean ismuteFlag, RKConfMuteType rkRongConfMuteType) {
        if (!inRoom()) {
            return false;
        }
        // VIDEO changes only the camera, AUDIO only the mic, and any other type changes both;
        // ismuteFlag true turns them off.
        if (rkRongConfMuteType != RKConfMuteType.CONF_MUTE_TYPE_VIDEO) {
            changeOwnState(true, !ismuteFlag);
        }
        if (rkRongConfMuteType != RKConfMuteType.CONF_MUTE_TYPE_AUDIO) {
            changeOwnState(false, !ismuteFlag);
        }
        return true;
    }

    @Override
    public boolean leaveRoom() {
        // Works whenever a callback is set, so it also drops a join still waiting for its answer.
        if (callback == null) {
            return false;
        }
        try {
            // The leave is attempted even without a connection; send then returns false, which is
            // ignored.
            RKCloud.send(new JSONObject().put("cmd", "leave"));
        } catch (JSONException e) {
        }
        // The callback is captured before the fields are cleared. Its success is posted instead of
        // called, so leaveRoom returns true before onConfLeaveRoomSuccess runs.
        final RKCloudConfCallback cb = callback;
        RKCloudLog.i(TAG, "leaveRoom " + account);
        callback = null;
        account = null;
        attendees.clear();
        // The state stays END until init or unInit resets it to INIT.
        confInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_END);
        new Handler(Looper.getMainLooper()).post(cb::onConfLeaveRoomSuccess);
        return true;
    }

    @Override
    public String[] enumVideoCapture() {
        Context context = RKCloud.getContext();
        // Without a context from RKCloud.init there is nothing to query, so no cameras are listed.
        if (context == null) {
            return new String[0];
        }
        try {
            return ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
        } catch (CameraAccessException e) {
            RKCloudLog.e(TAG, "enumVideoCapture fail", e);
            return new String[0];
        }
    }

    @Override
    public boolean selectVideoCapture(String selDevName) {
        // Only ids reported by enumVideoCapture are accepted; a null or unknown name returns false
        // and keeps the current selection.
        if (!Arrays.asList(enumVideoCapture()).contains(selDevName)) {
            return false;
        }
        videoCapture = selDevName;
        return true;
    }

    @Override
    public void setVideoQuality(RKConfVideoQuality confVideoQuality) {
        videoQuality = confVideoQuality;
    }

    @Override
    public void switchVideoQuality(RKConfVideoQuality confVideoQuality) {
        // Same as setVideoQuality: the value is only stored.
        videoQuality = confVideoQuality;
    }

    @Override
    public RKCloudConfInfo getConferenceInfo() {
        return confInfo;
    }

    @Override
    public Map<String, RKCloudConfUserObj> getCurrAttendees() {
        // Returns a HashMap copy, so callers cannot change the attendee list, but insertion order
        // is lost and the user objects are shared.
        return new HashMap<>(attendees);
    }
}
