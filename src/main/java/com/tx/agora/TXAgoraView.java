/*
 * Embeds an Agora video call in a Weex page as a FrameLayout component, with renderer views added
 * to it for local and remote video. Prop setters store settings and, once their inputs are
 * complete, make calls on the kit from AgoraEngineKit.sharedInstance or ask the Activity for
 * microphone and camera permission. joinChannel and joinChannelWithInfo return early while a
 * needed permission is missing, but first record that a join is pending.
 * onRequestPermissionsResult then chains the next permission request or replays the pending join.
 * Join results reach JavaScript as "statechange" events, posted to the main looper.
 */
package com.tx.agora;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * The host context must be an Activity, since every permission request casts getContext() to
 * Activity and would otherwise throw ClassCastException.
 */
public class TXAgoraView extends WXComponent<FrameLayout> {
    /**
     * Set to true by addEvent and false by removeEvent when a "statechange" listener is added or
     * removed; null until either happens.
     */
    private Boolean _statechange;
    private boolean _enableAudio;
    private String _channelId;
    private String _token;
    private String _appId;
    /**
     * An empty string means no stream URL: the join callbacks call addPublishStreamUrl only when
     * this is non-empty.
     */
    private String _publishStreamUrl = "";
    /**
     * Stays null until the uid prop or a "uid" option arrives; startEnableVideo only runs once
     * this and _renderModel are non-null.
     */
    private Integer _uid;
    /**
     * When null, the remote view, the localUid views and the camera result handler fall back to
     * render mode 1.
     */
    private Integer _renderModel;
    private boolean _enableVideo;
    /**
     * The join methods pass this to setClientRole and compare it with 2 to pick the extra
     * live-channel setup.
     */
    private Integer _role = 1;
    private Integer _profile = 0;
    private boolean _inEarMonitoring;
    private Integer _earMonitoringVolume = 100;
    private Integer _channelProfile = 0; // default 0：通信频道模式
    private Integer _scenario = 0;
    /**
     * Zero means unset: setRemoteUid and setLocalUid act only on values above 0, and the camera
     * result handler uses _localUid only when _uid is null.
     */
    private Integer _remoteUid = 0;
    private Integer _localUid = 0;
    /**
     * Encoder settings are stored only; the join methods pack them into a JSON object for
     * setVideoEncoderConfiguration, and joinChannelWithInfo options can override them.
     */
    private int _configWidth = 320;
    private int _configHeight = 480;
    private int _frameRate = 24;
    private int _bitrate = 0;
    private int _model = 2;
    /**
     * The four beauty levels are always sent together, so each setter passes the latest stored
     * values of the other three.
     */
    private float _contrast = 0;
    private float _lightening = 0;
    private float _smoothnees = 0;
    private float _redness = 0;


    /**
     * Holds the most recent local view from startEnableVideo or the camera result handler; an
     * earlier view stays attached to the host when this is replaced.
     */
    private SurfaceView mLocalView;
    private FrameLayout mLocalContainer;
    private SurfaceView mRemoteView;

    private boolean mIsCallJoinChannel = false;
    /**
     * Allows only one permission request at a time from the prop setters. Once it is set, later
     * setters return early and rely on onRequestPermissionsResult to make the next request.
     * onRequestPermissionsResult clears it when an answer arrives.
     */
    private boolean mIsRequest = false;
    /**
     * Set once the microphone answer (request code 2) arrives, so the camera handler stops asking
     * for the microphone again.
     */
    private boolean mIsRequestAudioFinish = false;
    /**
     * Set once the camera answer (request code 1) arrives, so the audio handler does not ask for
     * the camera a second time.
     */
    private boolean mIsRequestVideoFinish = false;
    /**
     * Set by both join methods before their permission checks and not cleared in this class, so
     * later permission answers replay the join.
     */
    private boolean mIsRequestJoinChannel = false;
    /**
     * Marks that a join must wait for camera permission; set by startEnableVideo and setLocalUid.
     */
    private boolean mNeedVideo = false;
    private boolean mNeedAudio = false;
    /**
     * The options from the last joinChannelWithInfo call; when non-null, permission answers replay
     * that call instead of joinChannel.
     */
    private JSONObject optionsInfo;


    /**
     * checkSelfPermission asks for all three of these together, whichever one it found missing.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    // 麦克风加相机请求权限
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Request codes 1 to 3 tag the single-permission requests, so onRequestPermissionsResult can
     * tell which flow asked; code 22 has no case there, so its answer only clears mIsRequest.
     */
    private static final int RESULT_CODE_STARTCAMERA = 1;
    private static final int RESULT_CODE_STARTAUDIO = 2;
    private static final int RESULT_CODE_STORAGE = 3;

    /**
     * Codes 4 and 5 belong to the localUid flow, whose results chain microphone first, then
     * camera, then join.
     */
    private static final int RESULT_COHOST_STARTAUDIO = 4;
    private static final int RESULT_COHOST_STARTCAMERA = 5;

    /**
     * Join callbacks post their statechange events through this handler, so fireEvent runs on the
     * main looper thread whatever thread invokes the callback.
     */
    Handler mainHandler;

    /**
     * Both constructors build mainHandler because join callbacks depend on it.
     */
    public TXAgoraView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public TXAgoraView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Remote and local renderer views are added to this FrameLayout as children, in the order they
     * are created.
     */
    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        return new FrameLayout(context);
    }


    /**
     * Only the component is torn down; the engine is released only through destroyRtc.
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    @WXComponentProp(name = "token")
    public void setToken(String token) {
        _token = token;
    }

    @WXComponentProp(name = "publishStreamUrl")
    public void setPublishStreamUrl(String publishStreamUrl) {
        _publishStreamUrl = publishStreamUrl;
    }

    @WXComponentProp(name = "channelId")
    public void setChannelId(String channelId) {
        _channelId = channelId;
    }
    /**
     * The value is unboxed into a boolean, so the prop must be non-null. False only stores the
     * flag and does not call anything to turn audio off.
     */
    @WXComponentProp(name = "enableAudio")
    public void setEnableAudio(Boolean enableAudio) {
        _enableAudio = enableAudio;
        if (_enableAudio) {
            mNeedAudio = true;
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                AgoraEngineKit.sharedInstance(getContext()).enableAudio();
            } else {
                // Another request is already pending, so the microphone request is left to the
                // chain in onRequestPermissionsResult.
                if (mIsRequest) {
                    return;
                }
                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                ActivityCompat.requestPermissions((Activity)getContext(), permissions, RESULT_CODE_STARTAUDIO);
                mIsRequest = true;
            }
        }
    }

    /**
     * enableVideo, uid and renderModel all gate startEnableVideo, so the last of the three to
     * arrive starts video. For example, uid=5, then renderModel=1, then enableVideo=true starts it
     * on the third setter, and each later change adds another view.
     */
    @WXComponentProp(name = "renderModel")
    public void setRenderModel(Integer renderModel) {
        _renderModel = renderModel;

        if (_enableVideo && _uid != null && _renderModel != null) {
            startEnableVideo();
        }
    }

    @WXComponentProp(name = "enableVideo")
    public void setEnableVideo(Boolean enableVideo) {
        _enableVideo = enableVideo;
        if (_enableVideo && _uid != null && _renderModel != null) {
            startEnableVideo();
        }
    }

    @WXComponentProp(name = "uid")
    public void setUid(Integer uid) {
        _uid = uid;
        if (_enableVideo && _uid != null && _renderModel != null) {
            startEnableVideo();
        }
    }


    /**
     * With the camera granted, it enables video and attaches a new renderer view as the local
     * canvas, using _renderModel and _uid; callers ensure both are non-null. Without the camera,
     * it asks once and leaves the view setup to the code-1 result handler.
     */
    public void startEnableVideo() {
        mNeedVideo = true;
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            AgoraEngineKit.sharedInstance(getContext()).enableVideo();
            mLocalView = RtcEngine.CreateRendererView(getContext());
            getHostView().addView(mLocalView);
            VideoCanvas videoCanvas = new VideoCanvas(mLocalView, _renderModel, _uid);
            AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(videoCanvas);
        } else {
            if (mIsRequest) { // 如果已经请求过麦克风，不会再请求相机，直接等onPermissionResult
                return;
            }
            // This request does not go through checkSelfPermission, so only the camera is asked
            // for, and its answer arrives under code 1.
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions((Activity)getContext(), permissions, RESULT_CODE_STARTCAMERA);
            mIsRequest = true;
        }
    }



    /**
     * Both this setter and setScenario resend the pair, so whichever arrives second applies both;
     * until the other arrives its field keeps its default of 0.
     */
    @WXComponentProp(name = "audioProfile")
    public void setAudioProfile(Integer profile) {
        _profile = profile;
        AgoraEngineKit.sharedInstance(getContext()).setAudioProfile(_profile, _scenario);
    }

    @WXComponentProp(name = "clientRole")
    public void setClientRole(Integer role) {
        _role = role;
    }

    @WXComponentProp(name = "scenario")
    public void setScenario(Integer scenario) {
        _scenario = scenario;
        AgoraEngineKit.sharedInstance(getContext()).setAudioProfile(_profile, _scenario);
    }

    /**
     * The value is unboxed into a boolean, so the prop must be non-null.
     */
    @WXComponentProp(name = "inEarMonitoring")
    public void setInEarMonitoring(Boolean inEarMonitoring) {
        _inEarMonitoring = inEarMonitoring;
        AgoraEngineKit.sharedInstance(getContext()).enableInEarMonitoring(_inEarMonitoring);
    }

    @WXComponentProp(name = "earMonitoringVolume")
    public void setEarMonitoringVolume(Integer earMonitoringVolume) {
        _earMonitoringVolume = earMonitoringVolume;
        AgoraEngineKit.sharedInstance(getContext()).setInEarMonitoringVolume(_earMonitoringVolume);
    }

    @WXComponentProp(name = "channelProfile")
    public void setChannelProfile(Integer channelProfile) {
        _channelProfile = channelProfile;
    }

    /**
     * Each positive value creates and attaches a new remote view bound to that uid; zero or
     * negative values only store the field.
     */
    @WXComponentProp(name = "remoteUid")
    public void setRemoteUid(Integer remoteUid) {
        _remoteUid = remoteUid;
        if (_remoteUid > 0) {
            mRemoteView = RtcEngine.CreateRendererView(getContext());
            getHostView().addView(mRemoteView);
            // The remote canvas uses render mode 1 unless renderModel has already been set.
            int renderMode = 1;
            if (_renderModel != null) {
                renderMode = _renderModel;
            }
            AgoraEngineKit.sharedInstance(getContext()).setupRemoteVideo(new VideoCanvas(mRemoteView, renderMode, _remoteUid));
        }
    }

    /**
     * Sets both needs, so a later join waits for microphone and camera. Example with neither
     * granted and nothing pending: the microphone is requested under code 4, the camera check then
     * sees mIsRequest and returns, code 4 asks for the camera under code 5, and code 5 builds the
     * view and replays the join.
     */
    @WXComponentProp(name = "localUid")
    public void setLocalUid(Integer localUid) {
        _localUid = localUid;
        if (_localUid > 0) {
            mNeedAudio = true;
            mNeedVideo = true;
            // If a request is already pending, the method returns before the camera check, so the
            // local view is not set up here even when the camera is granted.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (mIsRequest) { // 如果已经请求过麦克风，不会再请求相机，直接等onPermissionResult
                    return;
                }
                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                ActivityCompat.requestPermissions((Activity)getContext(), permissions, RESULT_COHOST_STARTAUDIO);
                mIsRequest = true;
            }

            // A granted camera sets up the local view at once, even while the microphone request
            // is still pending.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // The view is kept in a local, so the mLocalView field keeps its earlier value.
                SurfaceView localView = RtcEngine.CreateRendererView(getContext());
                getHostView().addView(localView);
                int renderMode = 1;
                if (_renderModel != null) {
                    renderMode = _renderModel;
                }
                AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(new VideoCanvas(localView, renderMode, _localUid));
            } else {
                if (mIsRequest) { // 如果已经请求过麦克风和相机，不会再请求相机，直接等onPermissionResult
                    return;
                }
                String[] permissions = {Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions((Activity)getContext(), permissions, RESULT_COHOST_STARTCAMERA);
                mIsRequest = true;
            }
        }
    }

    /**
     * A level of 0 or less is stored but not sent, so the engine keeps the last values it got. For
     * example, contrast 0.5 then lightening 0.7 sends (0.5, 0.7, 0, 0); a later contrast of 0
     * sends nothing.
     */
    @WXComponentProp(name = "contrastLevel")
    public void setContrast(float contrast) {
        _contrast = contrast;
        if (_contrast > 0) {
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothnees, _redness);
        }
    }

    @WXComponentProp(name = "lighteningLevel")
    public void setLightening(float lightening) {
        _lightening = lightening;
        if (_lightening > 0) {
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothnees, _redness);
        }
    }

    @WXComponentProp(name = "smoothneesLevel")
    public void setSmoothnees(float smoothnees) {
        _smoothnees = smoothnees;
        if (_smoothnees > 0) {
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothnees, _redness);
        }
    }

    @WXComponentProp(name = "rednessLevel")
    public void setRedness(float redness) {
        _redness = redness;
        if (_redness > 0) {
            AgoraEngineKit.sharedInstance(getContext()).setBeautyEffectOptions(true, _contrast, _lightening, _smoothnees, _redness);
        }
    }

    /**
     * These setters only store values; nothing reaches the engine until a join builds the encoder
     * configuration.
     */
    @WXComponentProp(name = "configWidth")
    public void setConfigWidth(int configWidth) {
        _configWidth = configWidth;
    }

    @WXComponentProp(name = "configHeight")
    public void setConfigHeight(int configHeight) {
        _configHeight = configHeight;
    }

    @WXComponentProp(name = "frameRate")
    public void setFrameRate(int frameRate) {
        _frameRate = frameRate;
    }

    @WXComponentProp(name = "bitrate")
    public void setBitRate(int bitrate) {
        _bitrate = bitrate;
    }

    @WXComponentProp(name = "model")
    public void setModel(int model) {
        _model = model;
    }

    /**
     * Listener registration still goes through super; this only tracks whether "statechange" is
     * registered.
     */
    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        if (event.equals("statechange")) {
            _statechange = true;
        }
    }

    @Override
    public void removeEvent(String event) {
        super.removeEvent(event);
        if(event.equals("statechange")) {
            _statechange = false;
        }
    }

    /**
     * Unlike the other JS methods, this one is not marked uiThread.
     */
    @JSMethod()
    public void destroyRtc () {
        AgoraEngineKit.sharedInstance(getContext()).destroyRtc();
    }

    /**
     * Preview, camera switch and leave pass straight through to the kit without checking
     * permissions.
     */
    @JSMethod(uiThread = true)
    public void startPreview () {
        AgoraEngineKit.sharedInstance(getContext()).startPreview();
    }

    @JSMethod(uiThread = true)
    public void stopPreview () {
        AgoraEngineKit.sharedInstance(getContext()).stopPreview();
    }

    @JSMethod(uiThread = true)
    public void switchCamera () {
        AgoraEngineKit.sharedInstance(getContext()).switchCamera();
    }


    /**
     * This may be called by JavaScript or replayed from onRequestPermissionsResult. Each call
     * repeats the whole setup: profile, role, encoder configuration and join.
     */
    @JSMethod(uiThread = true)
    public void joinChannel () {

        // Set before the permission checks so an early return still leaves a pending join for the
        // result handler to replay.
        mIsRequestJoinChannel = true;

        // An early return here does not request anything; the request must already come from a
        // prop setter, or no replay happens.
        if (mNeedVideo) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (mNeedAudio) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // Profile and role are sent before joining, every time this runs.
        AgoraEngineKit.sharedInstance(getContext()).setChannelProfile(_channelProfile);
        AgoraEngineKit.sharedInstance(getContext()).setClientRole(_role);
        // Only channel profile 1 with role 2 enables audio and video here, whatever the prop flags
        // say.
        if (_channelProfile == 1) {// 直播
            if (_role == 2) {
                // enable audio
                AgoraEngineKit.sharedInstance(getContext()).enableAudio();
                // enable video
                AgoraEngineKit.sharedInstance(getContext()).enableVideo();
                // The && short-circuits: a missing microphone asks for all three permissions under
                // code 22 and skips the camera check. Only when both are granted is storage
                // checked. The join goes on either way.
                if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                        checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
                    checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
                }
            }
        }

        // The current encoder fields, including any defaults, are packed under the key names the
        // kit's setVideoEncoderConfiguration receives.
        JSONObject cfg = new JSONObject();
        try {
            cfg.put("configWidth", _configWidth);
            cfg.put("configHeight", _configHeight);
            cfg.put("frameRate", _frameRate);
            cfg.put("bitrate", _bitrate);
            cfg.put("model", _model);
            AgoraEngineKit.sharedInstance(getContext()).setVideoEncoderConfiguration(cfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // _uid is passed as an Integer and may still be null. Both callback methods below do the
        // same work.
        AgoraEngineKit.sharedInstance(getContext()).joinChannel(_token, _channelId,null, _uid, new JSCallback() {
            @Override
            public void invoke(Object data) {
                // The cast requires the engine to report a JSONObject; any other type would throw
                // ClassCastException.
                JSONObject result=(JSONObject)data;
                if (result.containsKey("type")) {
                    Object type = result.get("type");
                    if (type.equals("onJoinChannelSuccess")) {
                        // Publishing begins only on the "onJoinChannelSuccess" report and only
                        // when a stream URL was set; the boolean argument is always false.
                        if (!_publishStreamUrl.equals("")) {
                            AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                        }

                    }
                }

                // Every report, not only join success, goes to JavaScript wrapped under "detail".
                JSONObject callbackData = new JSONObject();
                callbackData.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", callbackData);
                    }
                });


            }

            // Same handling as invoke, for reports passed with invokeAndKeepAlive.
            @Override
            public void invokeAndKeepAlive(Object data) {
                JSONObject result=(JSONObject)data;
                if (result.containsKey("type")) {
                    Object type = result.get("type");
                    if (type.equals("onJoinChannelSuccess")) {
                        if (!_publishStreamUrl.equals("")) {
                            AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                        }

                    }
                }
                JSONObject callbackData = new JSONObject();
                callbackData.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", callbackData);
                    }
                });
            }
        });
    }

    /**
     * Options are applied before the permission checks, so the fields are already updated even if
     * the join has to wait.
     */
    @JSMethod(uiThread = true)
    public void joinChannelWithInfo (JSONObject options) {

        mIsRequestJoinChannel = true;
        // Kept so that a permission answer can replay this exact call; a replay runs configOptions
        // again, including initWithContext when "appId" is present.
        optionsInfo = options;
        // Options override the props only for keys they contain; fields for other keys keep their
        // prop or default values.
        configOptions(options);
        if (mNeedVideo) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (mNeedAudio) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        AgoraEngineKit.sharedInstance(getContext()).setChannelProfile(_channelProfile);
        AgoraEngineKit.sharedInstance(getContext()).setClientRole(_role);
        if (_channelProfile == 1) {// 直播
            if (_role == 2) {
                // enable audio
                AgoraEngineKit.sharedInstance(getContext()).enableAudio();
                // enable video
                AgoraEngineKit.sharedInstance(getContext()).enableVideo();
                if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                        checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)) {
                    checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID);
                }
            }
        }

        JSONObject cfg = new JSONObject();
        try {
            cfg.put("configWidth", _configWidth);
            cfg.put("configHeight", _configHeight);
            cfg.put("frameRate", _frameRate);
            cfg.put("bitrate", _bitrate);
            cfg.put("model", _model);
            AgoraEngineKit.sharedInstance(getContext()).setVideoEncoderConfiguration(cfg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // From here on it joins the same way joinChannel does, using the fields configOptions may
        // have just changed.
        AgoraEngineKit.sharedInstance(getContext()).joinChannel(_token, _channelId,null, _uid, new JSCallback() {
            @Override
            public void invoke(Object data) {
                JSONObject result=(JSONObject)data;
                if (result.containsKey("type")) {
                    Object type = result.get("type");
                    if (type.equals("onJoinChannelSuccess")) {
                        if (!_publishStreamUrl.equals("")) {
                            AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                        }

                    }
                }

                JSONObject callbackData = new JSONObject();
                callbackData.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", callbackData);
                    }
                });
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                JSONObject result=(JSONObject)data;
                if (result.containsKey("type")) {
                    Object type = result.get("type");
                    if (type.equals("onJoinChannelSuccess")) {
                        if (!_publishStreamUrl.equals("")) {
                            AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                        }

                    }
                }
                JSONObject callbackData = new JSONObject();
                callbackData.put("detail", data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", callbackData);
                    }
                });
            }
        });
    }

    /**
     * Reads only the keys present in options. For example, {"uid":7,"frameRate":15} changes _uid
     * and _frameRate and leaves the token, channel and size untouched.
     */
    public void configOptions(JSONObject options) {
        if (options.containsKey("channelProfile")) {
            _channelProfile = options.getIntValue("channelProfile");
        }
        if (options.containsKey("role")) {
            _role = options.getIntValue("role");
        }
        if (options.containsKey("configWidth")) {
            _configWidth = options.getIntValue("configWidth");
        }
        if (options.containsKey("configHeight")) {
            _configHeight = options.getIntValue("configHeight");
        }
        if (options.containsKey("frameRate")) {
            _frameRate = options.getIntValue("frameRate");
        }
        if (options.containsKey("bitrate")) {
            _bitrate = options.getIntValue("bitrate");
        }
        if (options.containsKey("model")) {
            _model = options.getIntValue("model");
        }
        if (options.containsKey("token")) {
            _token = options.getString("token");
        }
        if (options.containsKey("channelId")) {
            _channelId = options.getString("channelId");
        }
        // Stored boxed, so it satisfies the non-null uid condition that startEnableVideo needs.
        if (options.containsKey("uid")) {
            _uid = options.getIntValue("uid");
        }
        // A given appId re-initializes the kit through initWithContext on each call, after the
        // other options have been applied.
        if (options.containsKey("appId")) {
            _appId = options.getString("appId");
            AgoraEngineKit.sharedInstance(getContext()).initWithContext(getContext(), _appId);
        }
    }


    @JSMethod(uiThread = true)
    public void leaveChannel () {
        AgoraEngineKit.sharedInstance(getContext()).leaveChannel();
    }

    /**
     * Uses code 2 like setEnableAudio but does not set mIsRequest, so it can run while another
     * request is pending.
     */
    public void requestAudio() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions((Activity) getContext(), permissions, RESULT_CODE_STARTAUDIO);
        }
    }

    /**
     * Returns true when granted. Otherwise it asks for the whole REQUESTED_PERMISSIONS array under
     * requestCode, not just the missing one, and returns false.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission((Activity) getContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {
            // The array holds all three permissions, so the user may be asked for ones that are
            // already granted.
            ActivityCompat.requestPermissions((Activity) getContext(), REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Its code-3 answer is handled by an empty case, so it triggers no further steps.
     */
    public void requestStorage() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions((Activity) getContext(), permissions, RESULT_CODE_STORAGE);
        }
    }


    /**
     * Each answer clears mIsRequest, then, by request code, enables media, adds views, asks for
     * the next permission, or replays the pending join via optionsInfo or joinChannel.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared before the switch, so the chained requests below and later prop setters can
        // issue requests again.
        mIsRequest = false;
        switch (requestCode) {
            // Answer to the camera request from startEnableVideo or the audio chain. Grant is
            // judged from the first result only, since each such request asks for one permission.
            case RESULT_CODE_STARTCAMERA: {
                mIsRequestVideoFinish = true;
                // An empty result array counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    AgoraEngineKit.sharedInstance(getContext()).enableVideo();
                    // 本地预览
                    mLocalView = RtcEngine.CreateRendererView(getContext());
                    getHostView().addView(mLocalView);
                    // Chained from the localUid flow, renderModel and uid may be unset: then 1 and
                    // localUid apply, as in that flow.
                    VideoCanvas videoCanvas = new VideoCanvas(mLocalView, _renderModel != null ? _renderModel : 1,
                            _uid != null ? _uid : _localUid);
                    AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(videoCanvas);
                    AgoraEngineKit.sharedInstance(getContext()).startPreview();
                    // After the preview starts, the microphone is asked for if audio is needed,
                    // still missing and not yet answered. Otherwise the pending join is replayed;
                    // with the microphone refused, that replay stops at its audio check.
                    if (mNeedAudio) {
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
                            if (!mIsRequestAudioFinish) {
                                String[] permission = {Manifest.permission.RECORD_AUDIO};
                                ActivityCompat.requestPermissions((Activity) getContext(), permission, RESULT_CODE_STARTAUDIO);
                            } else {
                                if (mIsRequestJoinChannel) {
                                    if (optionsInfo != null) {
                                        joinChannelWithInfo(optionsInfo);
                                    } else {
                                        joinChannel();
                                    }
                                }
                            }

                        } else {
                            if (mIsRequestJoinChannel) {
                                if (optionsInfo != null) {
                                    joinChannelWithInfo(optionsInfo);
                                } else {
                                    joinChannel();
                                }
                            }
                        }
                    } else {
                        if (mIsRequestJoinChannel) {
                            if (optionsInfo != null) {
                                joinChannelWithInfo(optionsInfo);
                            } else {
                                joinChannel();
                            }
                        }
                    }

                } else {
                    // A refused camera only chains the microphone request; no join is replayed,
                    // because the join would stop at its camera check.
                    if (mNeedAudio) {
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
                            if (!mIsRequestAudioFinish) {
                                String[] permission = {Manifest.permission.RECORD_AUDIO};
                                ActivityCompat.requestPermissions((Activity) getContext(), permission, RESULT_CODE_STARTAUDIO);
                            }
                        }
                    }
                }
                break;
            }
            // Answer to the microphone request. The answer is marked final before the camera
            // decision, so the camera handler will not ask for the microphone again.
            case RESULT_CODE_STARTAUDIO: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    AgoraEngineKit.sharedInstance(getContext()).enableAudio();
                }
                mIsRequestAudioFinish = true;
                // The camera is asked for only if it is missing and not yet answered. Otherwise,
                // even with the camera refused, the pending join is replayed.
                if (mNeedVideo) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED && !mIsRequestVideoFinish) {

                        String[] permission = {Manifest.permission.CAMERA};
                        ActivityCompat.requestPermissions((Activity) getContext(), permission, RESULT_CODE_STARTCAMERA);

                    } else {
                        if (mIsRequestJoinChannel) {
                            if (optionsInfo != null) {
                                joinChannelWithInfo(optionsInfo);
                                // Returning here skips requestStorage, so storage is asked for
                                // only after the camera request or a plain joinChannel replay.
                                return;
                            } else {
                                joinChannel();
                            }
                        }

                    }
                } else {
                    if (mIsRequestJoinChannel) {
                        if (optionsInfo != null) {
                            joinChannelWithInfo(optionsInfo);
                            return;
                        } else {
                            joinChannel();
                        }
                    }
                }
                // Reached after the camera request, after a joinChannel replay, or when no join is
                // pending.
                requestStorage();
                break;
            }
            // Storage answers need no follow-up; the engine is not told of them.
            case RESULT_CODE_STORAGE: {
                break;
            }
            // The localUid flow chains the camera request here, or retries a pending join when the
            // camera is already granted.
            case RESULT_COHOST_STARTAUDIO: {
                if (mNeedVideo) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED) {
                        String[] permission = {Manifest.permission.CAMERA};
                        ActivityCompat.requestPermissions((Activity) getContext(), permission, RESULT_COHOST_STARTCAMERA);
                    } else if (mIsRequestJoinChannel) {
                        if (optionsInfo != null) {
                            joinChannelWithInfo(optionsInfo);
                        } else {
                            joinChannel();
                        }
                    }
                }
                break;
            }
            // Answer to the camera request from the localUid flow. With a positive localUid and
            // the camera granted, it builds the local view with render mode 1 unless renderModel
            // is set, as setLocalUid does.
            case RESULT_COHOST_STARTCAMERA: {
                if (_localUid > 0) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        SurfaceView localView = RtcEngine.CreateRendererView(getContext());
                        getHostView().addView(localView);
                        int renderMode = 1;
                        if (_renderModel != null) {
                            renderMode = _renderModel;
                        }
                        AgoraEngineKit.sharedInstance(getContext()).setupLocalVideo(new VideoCanvas(localView, renderMode, _localUid));
                    }
                }
                // The pending join is replayed whether or not the camera was granted; it stops at
                // its camera check if video is needed and the camera is still missing.
                if (mIsRequestJoinChannel) {
                    if (optionsInfo != null) {
                        joinChannelWithInfo(optionsInfo);
                    } else {
                        joinChannel();
                    }
                }
                break;
            }
        }
    }

}
