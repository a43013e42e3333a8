/*
 * Adds a Weex component that joins an Agora channel as a broadcaster and shares the device screen
 * through a bound external video input service. Page props supply the token, channel, uid and an
 * optional publish URL. joinChannel then checks permissions in order: audio, then camera, then
 * overlay permission when video is requested for the floating camera view, and only then joins and
 * asks for screen capture. A missing permission ends the current call with a system request, and
 * onRequestPermissionsResult or onActivityResult picks up the chain from that point using the
 * options saved in mOptions. Join events reach the page as "statechange" events posted to the main
 * thread.
 */
package com.tx.agora;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tx.agora.record.ExternalVideoInputService;

import io.agora.advancedvideo.externvideosource.IExternalVideoInputService;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class AgoraScreenView extends WXComponent<FrameLayout> {

    /**
     * Set when the binding connects and cleared on disconnect; startScreenShare calls it without a
     * check, so the binding must have connected before the capture prompt returns.
     */
    private IExternalVideoInputService mService;
    private static final int DEFAULT_SHARE_FRAME_RATE = 15;
    /**
     * Request code for the screen-capture consent prompt, matched in onActivityResult.
     */
    private static final int PROJECTION_REQ_CODE = 4;
    /**
     * Request codes for the camera (1) and audio (2) permission prompts, matched in
     * onRequestPermissionsResult.
     */
    private static final int RESULT_CODE_STARTCAMERA = 1;
    private static final int RESULT_CODE_STARTAUDIO = 2;
    /**
     * Request code for the overlay settings screen, matched in onActivityResult alongside
     * PROJECTION_REQ_CODE.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

    private String _channelId;
    private String _token;
    private Integer _uid;
    /**
     * Empty means nothing is pushed; joinAgoraChannel adds the URL only when it differs from "".
     */
    private String _publishStreamUrl = "";
    private boolean mInCamera = false;

    private FloatingCameraView mFloatingCameraView;

    /**
     * Options from the latest joinChannel call, kept so the permission and activity callbacks can
     * read "audio" and "video" after the system prompts return.
     */
    JSONObject mOptions;

    /**
     * Bound to the main looper, so fireEvent runs on the main thread whichever thread delivers the
     * engine callback.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public AgoraScreenView(WXSDKInstance instance, WXVContainer parent, int basicComponentType, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentType, basicComponentData);

    }

    public AgoraScreenView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // The floating view and the service binding are created together with the host view; later
        // methods use mFloatingCameraView without a null check.
        mFloatingCameraView = new FloatingCameraView(context);
        bindVideoService();
        return new FrameLayout(context);
    }

    @WXComponentProp(name = "token")
    public void setToken(String token) {
        this._token = token;
    }

    @WXComponentProp(name = "channelId")
    public void setChannelId(String channelId) {
        this._channelId = channelId;
    }

    @WXComponentProp(name = "uid")
    public void setUid(Integer uid) {
        this._uid = uid;
    }

    @WXComponentProp(name = "publishStreamUrl")
    public void setPublishStreamUrl(String publishStreamUrl) {
        this._publishStreamUrl = publishStreamUrl;
    }


    @JSMethod(uiThread = true)
    public void joinChannel(final JSONObject options) {
        mOptions = options;

        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // RECORD_AUDIO permission already granted

            AgoraEngineKit.sharedInstance(getContext()).setChannelProfile(1);
            AgoraEngineKit.sharedInstance(getContext()).setClientRole(1);

            // A missing "audio" key counts as 0, so audio is turned on only for audio: 1; for
            // example, options {video: 1} lead to disableAudio.
            int audio = options.containsKey("audio") ? options.getInteger("audio") : 0;
            if (audio == 1) {
                AgoraEngineKit.sharedInstance(getContext()).enableAudio();
            } else {
                AgoraEngineKit.sharedInstance(getContext()).disableAudio();
            }

            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                // Camera permission already granted
                AgoraEngineKit.sharedInstance(getContext()).enableVideo();

                // Without video: 1 the floating camera is skipped, but the channel is still joined
                // and screen capture is still requested.
                int video = options.containsKey("video") ? options.getInteger("video") : 0;
                if (video == 1) {
                    // When overlay permission is missing, the settings screen has been opened and
                    // this call stops; onActivityResult with OVERLAY_PERMISSION_REQ_CODE continues
                    // the join.
                    if (!requestDrawOverLays()) {
                        return;
                    }
                    // An already visible camera view is left as is; if show fails, the method
                    // returns without joining.
                    if (!mFloatingCameraView.isShown()) {
                        if (!mFloatingCameraView.show()) {
                            return;
                        }
                        mInCamera = !mInCamera;

                    }
                }

                // The join comes first; the capture prompt's result later triggers
                // startScreenShare through onActivityResult.
                joinAgoraChannel();

                requestMediaProjection();
            } else {
                // Camera permission not granted, prompt user
                String[] permission = { Manifest.permission.CAMERA };

                // The component's context is cast to Activity here, so it must be one or the cast
                // throws; the answer comes back to the RESULT_CODE_STARTCAMERA case.
                ActivityCompat.requestPermissions((Activity) this.getContext(), permission, RESULT_CODE_STARTCAMERA);

                return;

            }

        } else {
            // Audio permission not granted, prompt user
            String[] permission = { Manifest.permission.RECORD_AUDIO };

            // The answer comes back to the RESULT_CODE_STARTAUDIO case, which repeats the whole
            // chain including the camera check.
            ActivityCompat.requestPermissions((Activity) this.getContext(), permission, RESULT_CODE_STARTAUDIO);
        }

    }


    /**
     * Returns true when drawing over other apps is already allowed, or below API 23 where no
     * runtime grant exists. Returns false after opening the settings screen, and the caller must
     * wait for onActivityResult.
     */
    public boolean requestDrawOverLays() {
        /* check api level to decide whether the permission is needed */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(this.getContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + this.getContext().getPackageName()));
            ((Activity)this.getContext()).startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            return false;
        }
        return true;
    }

    /**
     * Connect to service
     */
    private void bindVideoService() {
        Intent intent = new Intent();
        intent.setClass(this.getContext(), ExternalVideoInputService.class);
        mServiceConnection = new VideoInputServiceConnection();
        // BIND_AUTO_CREATE starts the service if needed. The connection is kept so
        // onActivityDestroy or destroy can unbind it.
        this.getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * service connection (for video input service)
     */
    private class VideoInputServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast directly, so the bound service must return an object implementing
            // IExternalVideoInputService.
            mService = (IExternalVideoInputService) binder;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    }

    /**
     * Non-null only between bindVideoService and unbindVideoService; null marks the connection as
     * already unbound.
     */
    private VideoInputServiceConnection mServiceConnection;


    @JSMethod(uiThread = true)
    public void leaveChannel() {
        AgoraEngineKit.sharedInstance(getContext()).leaveChannel();
    }

    @JSMethod()
    public void destroyRtc() {
        AgoraEngineKit.sharedInstance(getContext()).destroyRtc();
    }

    private void requestMediaProjection() {
        // The returned intent opens the system consent prompt for screen capture; its result
        // arrives with PROJECTION_REQ_CODE.
        MediaProjectionManager projectionManager = (MediaProjectionManager) this.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();

        ((Activity)this.getContext()).startActivityForResult(intent, PROJECTION_REQ_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the user allows the capture, the returned capture intent is passed on to the service
        // together with the screen settings. A declined prompt returns no intent and shares nothing.
        if (requestCode == PROJECTION_REQ_CODE && resultCode == Activity.RESULT_OK) {
            startScreenShare(data);
        } else if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // The permission is checked again because returning from the settings screen does not
            // show whether it was granted; resultCode is ignored on this path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.canDrawOverlays(this.getContext())) {


                // The chain continues only if the camera is already granted; otherwise returning
                // from settings does nothing more.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {


                    // Unlike the other paths, show is called here without first checking isShown.
                    if (!mFloatingCameraView.show()) {
                        return;
                    }
                    mInCamera = !mInCamera;

                    joinAgoraChannel();

                    requestMediaProjection();
                }

            }
        }




    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are matched by the codes passed to ActivityCompat.requestPermissions; only the
        // first entry is checked because each request asks for a single permission.
        switch (requestCode) {
            case RESULT_CODE_STARTCAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    AgoraEngineKit.sharedInstance(getContext()).enableVideo();

                    // mOptions was saved by joinChannel before the prompt, so this reads the same
                    // video choice the page passed in.
                    int video = mOptions.containsKey("video") ? mOptions.getInteger("video") : 0;
                    if (video == 1) {
                        if (!requestDrawOverLays()) {
                            return;
                        }
                        if (!mFloatingCameraView.isShown()) {
                            if (!mFloatingCameraView.show()) {
                                return;
                            }
                            mInCamera = !mInCamera;

                        }
                    }

                    joinAgoraChannel();

                    requestMediaProjection();

                }
                break;
            }
            // This case repeats joinChannel's audio setup; the missing break is harmless because
            // it is the last case.
            case RESULT_CODE_STARTAUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    AgoraEngineKit.sharedInstance(getContext()).setChannelProfile(1);
                    AgoraEngineKit.sharedInstance(getContext()).setClientRole(1);

                    int audio = mOptions.containsKey("audio") ? mOptions.getInteger("audio") : 0;
                    if (audio == 1) {
                        AgoraEngineKit.sharedInstance(getContext()).enableAudio();
                    } else {
                        AgoraEngineKit.sharedInstance(getContext()).disableAudio();
                    }


                    // Audio can be granted while the camera is still missing; in that case the
                    // camera is requested and this method runs again with RESULT_CODE_STARTCAMERA.
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {

                        AgoraEngineKit.sharedInstance(getContext()).enableVideo();

                        int video = mOptions.containsKey("video") ? mOptions.getInteger("video") : 0;
                        if (video == 1) {
                            if (!requestDrawOverLays()) {
                                return;
                            }
                            if (!mFloatingCameraView.isShown()) {
                                if (!mFloatingCameraView.show()) {
                                    return;
                                }
                                mInCamera = !mInCamera;

                            }
                        }

                        joinAgoraChannel();

                        requestMediaProjection();

                    } else {
                        String[] permission = { Manifest.permission.CAMERA };

                        ActivityCompat.requestPermissions((Activity) this.getContext(), permission, RESULT_CODE_STARTCAMERA);

                        return;

                    }
                }
            }
        }
    }


    private void joinAgoraChannel() {
        // Uses the token, channel and uid set through props; the callback handles both callback
        // forms the same way.
        AgoraEngineKit.sharedInstance(getContext()).joinChannel(_token,_channelId,null,_uid, new JSCallback() {

            @Override
            public void invokeAndKeepAlive(Object data) {

                JSONObject jsonObject = (JSONObject) data;

                // Only an "onJoinChannelSuccess" event adds the publish URL, with transcoding off;
                // every event, this one included, is still forwarded to the page.
                if (jsonObject.containsKey("type") && jsonObject.get("type").equals("onJoinChannelSuccess") ) {
                    if (!_publishStreamUrl.equals("")) {
                        AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                    }
                }

                // The engine payload is wrapped under "detail", so the page receives {detail:
                // {type: ..., ...}}.
                final JSONObject out = new JSONObject();
                out.put("detail",data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", out);
                    }
                });


            }

            @Override
            public void invoke(Object data) {

                JSONObject jsonObject = (JSONObject) data;

                // Mirrors invokeAndKeepAlive so a one-shot invoke from the engine behaves the same
                // way.
                if (jsonObject.containsKey("type") && jsonObject.get("type").equals("onJoinChannelSuccess") ) {
                    if (!_publishStreamUrl.equals("")) {
                        AgoraEngineKit.sharedInstance(getContext()).addPublishStreamUrl(_publishStreamUrl, false);
                    }
                }

                final JSONObject out = new JSONObject();
                out.put("detail",data);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("statechange", out);
                    }
                });

            }


        });
    }

    /**
     * Start sharing screen
     */
    private void startScreenShare(Intent data) {

        // Retrieve screen metrics
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)this.getContext()).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);

        // Pass screen sharing configurations to the service via the Intent
        data.putExtra("screen-width", metrics.widthPixels);
        // The service reads these extras from the same intent that carries the capture grant.
        data.putExtra("screen-height", metrics.heightPixels);
        // Casting density to int truncates it, for example 2.75 becomes 2.
        data.putExtra("screen-dpi", (int) metrics.density);
        // The 15 fps given to the service matches FRAME_RATE_FPS_15 in setVideoConfig.
        data.putExtra("screen-frame-rate", DEFAULT_SHARE_FRAME_RATE);

        // ROTATION_180 selects ORIENTATION_MODE_FIXED_PORTRAIT in setVideoConfig, and the encoder
        // dimensions come from the current display.
        setVideoConfig(Surface.ROTATION_180, metrics.widthPixels, metrics.heightPixels);


        try {
            // mService is null until the binding connects; a RemoteException is only printed, and
            // sharing does not start.
            mService.setExternalVideoInput(ExternalVideoInputService.TYPE_SCREEN_SHARE, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    /**
     * Maps a Surface rotation to an encoder orientation mode: ROTATION_90 gives fixed landscape,
     * ROTATION_180 gives fixed portrait, and ROTATION_0 or ROTATION_270 gives adaptive.
     */
    private void setVideoConfig(int rotation, int width, int height) {
        VideoEncoderConfiguration.ORIENTATION_MODE orientationMode;

        switch (rotation) {
            case Surface.ROTATION_90:
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
                break;
            default:
                orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
                break;
        }

        AgoraEngineKit.sharedInstance(getContext()).getRtcEngine().setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                new VideoEncoderConfiguration.VideoDimensions(width, height),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0,
                orientationMode));


    }



    @Override
    public void destroy() {
        super.destroy();
        // Removed from the page while the activity lives on: release as onActivityDestroy does.
        unbindVideoService();
        // mFloatingCameraView is null only if initComponentHostView never ran.
        if (mFloatingCameraView != null) {
            mFloatingCameraView.release();
        }
    }

    @Override
    public void onActivityDestroy() {
        // Unbinding and releasing the floating view happen here and in destroy(), whichever runs
        // first; the second finds nothing left to release.
        super.onActivityDestroy();
        unbindVideoService();

        if (mFloatingCameraView != null) {
            // The view is dismissed only while it is visible, then released in either case.
            if (mFloatingCameraView.isShown()) {
                mFloatingCameraView.dismiss();
            }
            mFloatingCameraView.release();
        }

    }

    private void unbindVideoService() {
        // mServiceConnection is set in bindVideoService and cleared once unbound.
        if (mServiceConnection!=null) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, so clearing the field lets a second caller skip this call.
            this.getContext().unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }
}
