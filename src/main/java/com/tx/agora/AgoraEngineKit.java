/*
 * Wraps a single RtcEngine behind a process-wide instance, forwarding control calls to it and
 * turning its events into JSON messages for a JavaScript callback. sharedInstance builds the
 * engine from the "appId" manifest meta-data entry and adds this kit to an AgoraEventHandler
 * dispatcher that the engine reports to; other EventHandler implementations can join that
 * dispatcher. joinChannel stores the callback that every event method later fires with a "type"
 * key naming the event. Events that arrive before any joinChannel call are dropped. The control
 * methods use mRtcEngine directly, so they need an engine that was created successfully.
 */
package com.tx.agora;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.weex.bridge.JSCallback;
import com.tx.agora.rtc.AgoraEventHandler;
import com.tx.agora.rtc.EventHandler;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AgoraEngineKit implements EventHandler {

    /**
     * Set by initWithContext and stays null when RtcEngine.create throws; every forwarding method
     * below dereferences it without a check.
     */
    private RtcEngine mRtcEngine;
    private Context applicationContext;
    /**
     * Dispatcher passed to RtcEngine.create as the engine's event handler. The private
     * initWithContext adds this kit to it, and registerEventHandler and removeEventHandler let
     * other listeners share the same engine events.
     */
    private AgoraEventHandler mHandler = new AgoraEventHandler();
    /**
     * Shared kit handed out by sharedInstance; only destroyRtc sets it back to null.
     */
    private static AgoraEngineKit instance;
    /**
     * Set by joinChannel and used by every event method through invokeAndKeepAlive, so one
     * callback receives many events. A later joinChannel replaces it, so only the most recent
     * caller hears events.
     */
    private JSCallback mJsCallBack;

    /**
     * Only the first call that creates the engine keeps it, so the context passed on any later
     * call is ignored. After destroyRtc clears the instance, or when creating the engine failed,
     * the next call builds a new engine.
     */
    public static AgoraEngineKit sharedInstance(Context applicationContext){
        if(instance==null || instance.mRtcEngine==null){
            // Each rebuild makes a new kit with a new dispatcher, so handlers registered on the
            // previous kit's mHandler are not carried over to the new one.
            instance = new AgoraEngineKit();
            instance.initWithContext(applicationContext);
        }
        return instance;
    }

    /**
     * Reads the application's meta-data (the GET_META_DATA flag is what fills ai.metaData), takes
     * the "appId" string from it, and creates the engine with mHandler as its event handler.
     */
    private AgoraEngineKit initWithContext(Context applicationContext){
        ApplicationInfo ai = null;
        try {
            ai = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appId = ai.metaData.getString("appId");
        this.applicationContext = applicationContext;

        try{
            this.mRtcEngine = RtcEngine.create(applicationContext, appId, this.mHandler);
            // Inside the same try as create, so the kit becomes a listener only when the engine
            // was created without throwing.
            this.mHandler.addHandler(this);
        }catch (Exception e){
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Takes the app id directly, and unlike the private variant it does not add this kit to
     * mHandler. It also leaves the shared instance untouched, so the event methods below hear
     * nothing through this path unless the kit is registered separately.
     */
    public  AgoraEngineKit initWithContext(Context applicationContext,String appId){
        this.applicationContext = applicationContext;

        try{
            this.mRtcEngine = RtcEngine.create(applicationContext, appId, this.mHandler);

        }catch (Exception e){
            e.printStackTrace();
        }

        return this;
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }

    public Context getApplicationContext(){
        return this.applicationContext;
    }

    /**
     * Adds a listener to the same dispatcher the engine reports to, so it receives engine events
     * alongside this kit.
     */
    public void registerEventHandler(EventHandler handler){
        this.mHandler.addHandler(handler);
    }

    public void removeEventHandler(EventHandler handler){
        this.mHandler.removeHandler(handler);
    }

    /**
     * This method and the plain wrappers after it pass their arguments straight to mRtcEngine and
     * return the engine's result code unchanged where they return int.
     */
    public void enableAudio(){
        this.mRtcEngine.enableAudio();
    }
    public void disableAudio(){
        this.mRtcEngine.disableAudio();
    }

    public void enableVideo(){
        this.mRtcEngine.enableVideo();
    }
    public void disableVideo(){
        this.mRtcEngine.disableVideo();
    }
    public void setupLocalVideo(VideoCanvas canvas){
        this.mRtcEngine.setupLocalVideo(canvas);
    }
    public void startPreview(){
        this.mRtcEngine.startPreview();
    }
    public void stopPreview(){
        this.mRtcEngine.stopPreview();
    }
    public int switchCamera(){
        return this.mRtcEngine.switchCamera();
    }
    public int setAudioProfile(Integer profile, Integer scenario){
        return this.mRtcEngine.setAudioProfile(profile,scenario);
    }
    public int enableWebSdkInteroperability(boolean enabled){
        return this.mRtcEngine.enableWebSdkInteroperability(enabled);
    }
    public int enableInEarMonitoring(boolean enabled){
        return this.mRtcEngine.enableInEarMonitoring(enabled);
    }

    public int setInEarMonitoringVolume(Integer volume){
        return this.mRtcEngine.setInEarMonitoringVolume(volume);
    }
    public int setChannelProfile(Integer channelProfile){
        return  this.mRtcEngine.setChannelProfile(channelProfile);
    }

    /**
     * Starts from defaults and lets the JSON override each one: a timestamped .wav path from
     * getCacheAudioPath, a sample rate of 48000 and a quality of 1. For example {"quality":2}
     * records to agoraAudioDir/<millis>.wav under external storage at 48000 Hz with quality 2. The
     * chosen path and the engine's code are sent back as {"path","code"}.
     */
    public void startAudioRecording(JSONObject object,JSCallback callback){
        // Computed even when the JSON supplies "path", so the agoraAudioDir directory is still
        // created as a side effect.
        String myPath = this.getCacheAudioPath(this.applicationContext,"agoraAudioDir");

        if(object.containsKey("path")){
            myPath = object.getString("path");
        }

        int sampleRateValue = 48000;
        int qualityValue = 1;
        if(object.containsKey("sampleRate")){
            // getInteger returns an Integer that is unboxed into the int local.
            sampleRateValue = object.getInteger("sampleRate");
        }
        if(object.containsKey("quality")){
            qualityValue = object.getInteger("quality");
        }
        int code = this.mRtcEngine.startAudioRecording(myPath,sampleRateValue,qualityValue);
        JSONObject result= new JSONObject();
        result.put("path",myPath);
        result.put("code",code);
        // This callback is invoked once here and not kept for later events.
        if(callback!=null){
            callback.invokeAndKeepAlive(result);
        }
    }
    /**
     * Builds <external storage root>/<dirPath>/<current millis>.wav, creating the directory if it
     * is absent. When external storage is not mounted, no path is built and audioPath keeps its
     * empty initial value.
     */
    public String getCacheAudioPath(Context context,String dirPath) {

        String audioPath = "";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String rootPath = Environment.getExternalStorageDirectory().toString()+"/"+dirPath;
            File myDir = new File(rootPath);
            if (!myDir.exists()) {
                // Only the last directory level is created, which is enough here because its
                // parent is the storage root itself.
                myDir.mkdir();
            }
            Long tsLong = System.currentTimeMillis();
            // For example, a clock reading of 123456789 gives "123456789.wav". Two calls within
            // the same millisecond produce the same file name.
            String name = tsLong.toString()+".wav";
            audioPath = rootPath+"/"+name;
        }
        return audioPath;
    }

    public void stopAudioRecording(){
        this.mRtcEngine.stopAudioRecording();
    }

    /**
     * The callback is stored before joining so that events raised during the join, such as
     * onJoinChannelSuccess, already find it.
     */
    public int joinChannel(String token,String name,String info,int uid,JSCallback callback){
        this.mJsCallBack = callback;
        return this.mRtcEngine.joinChannel(token, name, info, uid);
    }

    public int leaveChannel(){
        return this.mRtcEngine.leaveChannel();
    }
    /**
     * Destroys the engine through the static RtcEngine.destroy and clears instance, so the next
     * sharedInstance call builds a fresh kit. This object's mRtcEngine and mJsCallBack fields are
     * left as they were.
     */
    public void destroyRtc(){
        RtcEngine.destroy();
        instance=null;
    }
    public int setClientRole(Integer role){
        return this.mRtcEngine.setClientRole(role);
    }
    /**
     *
     * 显示远端视频
     * @param canvas 远端视频画布

     * @return  调用结果
     */
    public int setupRemoteVideo(VideoCanvas canvas){
        return this.mRtcEngine.setupRemoteVideo(canvas);
    }
    /**
     * 向 CDN 推流
     * @param url CDN 推流的地址
     * @param transcodingEnabled 是否开启转码特性
     *
     */
    public int addPublishStreamUrl(String url,boolean transcodingEnabled){
        return this.mRtcEngine.addPublishStreamUrl(url, transcodingEnabled);
    }
    /**
     *
     * @param enabled true为开启，false为关闭
     * @param lighteningContrastLevel 对比度，按 0.33 / 0.66 分为 0、1、2 三档
     * @param lighteningLevel  亮度
     * @param smoothnessLevel  磨皮
     * @param rednessLevel     红润
     */
    public int setBeautyEffectOptions(Boolean enabled,float lighteningContrastLevel,float lighteningLevel,float smoothnessLevel,float rednessLevel){
        // The float is widened to double before comparison. Worked values: 0.2 maps to level 0,
        // 0.5 maps to level 1, and 0.9 maps to level 2. Anything not caught by the two tests,
        // including every value of 0.66 or more, keeps the default level 2.
        double contrastValue = lighteningContrastLevel;
        int itemContrastLevel = 2;
        if(contrastValue<0.33){
            itemContrastLevel = 0;
        }else if(contrastValue>0.33 && contrastValue<0.66){
            itemContrastLevel = 1;
        }
        // The other three levels are copied as given, without range checks, and the engine returns
        // the result code.
        BeautyOptions options = new BeautyOptions();
        options.lighteningContrastLevel = itemContrastLevel;
        options.lighteningLevel = lighteningLevel;
        options.smoothnessLevel = smoothnessLevel;
        options.rednessLevel = rednessLevel;
        return this.mRtcEngine.setBeautyEffectOptions(enabled,options);
    }

    /**
     * Defaults are 320x480, 24 fps, bitrate 0 and model 2, and each can be overridden by the JSON
     * keys "configWidth", "configHeight", "frameRate", "bitrate" and "model". getIntValue is used,
     * so a key present with a null value reads as 0. For example {"configWidth":640,"model":0}
     * yields 640x480 at 24 fps with adaptive orientation.
     */
    public int setVideoEncoderConfiguration(JSONObject object){

       int configWidth = 320;
       int  configHeight = 480;
        int  frameRate = 24;
        int  bitRate = 0;
        int model = 2;
       VideoEncoderConfiguration.ORIENTATION_MODE rotation = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;

       if(object.containsKey("configWidth")){
        configWidth = object.getIntValue("configWidth");
       }
       if(object.containsKey("configHeight")){
           configHeight = object.getIntValue("configHeight");
       }
       if(object.containsKey("frameRate")){
            frameRate = object.getIntValue("frameRate");
       }
       if(object.containsKey("bitrate")){
           bitRate = object.getIntValue("bitrate");
       }
       if(object.containsKey("model")){
          model = object.getIntValue("model");
       }
       // Model 1 selects fixed landscape and 0 selects adaptive. Every other value, including the
       // default 2, keeps fixed portrait.
       if(model==1){
           rotation = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_LANDSCAPE;
       }else if(model==0){
           rotation = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
       }

       VideoEncoderConfiguration configuration = new VideoEncoderConfiguration();
       configuration.dimensions = new VideoEncoderConfiguration.VideoDimensions(configWidth,configHeight);
       configuration.frameRate = frameRate;
       configuration.bitrate = bitRate;
       configuration.orientationMode = rotation;

       return this.mRtcEngine.setVideoEncoderConfiguration(configuration);
    }

    /**
     * Defaults are id 0, an empty path, loopCount 0, pitch 1, pan 0, gain 50 and publish true, and
     * each JSON key of the same name overrides its default. For example
     * {"id":3,"filePath":"a.mp3","loopCount":-1} plays effect 3 from a.mp3 with the remaining
     * defaults. The engine's audio effect manager's result code is returned.
     */
    public int playEffect(JSONObject object){
        int id = 0;
        String filePath = "";
        int loopCount = 0;
        double pitch = 1;
        double pan = 0;
        int gain = 50;
        boolean publish = true;

        if(object.containsKey("id")){
            id = object.getIntValue("id");
        }
        if(object.containsKey("filePath")){
            filePath = object.getString("filePath");
        }
        if(object.containsKey("loopCount")){
            loopCount = object.getIntValue("loopCount");
        }
        if(object.containsKey("pitch")){
            pitch = object.getDoubleValue("pitch");
        }
        if(object.containsKey("pan")){
            pan = object.getDoubleValue("pan");
        }
        if(object.containsKey("gain")){
            gain = object.getIntValue("gain");
        }
        if(object.containsKey("publish")){
            // getBoolean returns a Boolean that is unboxed into the boolean local.
            publish = object.getBoolean("publish");
        }

        return this.mRtcEngine.getAudioEffectManager().playEffect(id,filePath,loopCount,pitch,pan,gain,publish);
    }

    public int stopAllEffects(){
        return  this.mRtcEngine.getAudioEffectManager().stopAllEffects();
    }

    public int stopEffect(int id){
        return this.mRtcEngine.getAudioEffectManager().stopEffect(id);
    }
    public int setLocalVoiceReverbPreset(int presetType ){
       return this.mRtcEngine.setLocalVoiceReverbPreset(presetType);
    }
    /**
     * Defaults are an empty path, loopback false, replace false and cycle -1, overridden by the
     * JSON keys "filePath", "loopBack", "replace" and "cycle". The key for loopback is spelled
     * "loopBack" with a capital B, so a JSON key written as "loopback" is ignored.
     */
    public int startAudioMixing(JSONObject object){
        String filePath = "";
        boolean loopback = false;
        boolean replace = false;
        int cycle = -1;
        if(object.containsKey("filePath")){
            filePath = object.getString("filePath");
        }
        if(object.containsKey("loopBack")){
            loopback = object.getBoolean("loopBack");
        }
        if(object.containsKey("replace")){
            replace = object.getBoolean("replace");
        }
        if(object.containsKey("cycle")){
            cycle = object.getIntValue("cycle");
        }
        return this.mRtcEngine.startAudioMixing(filePath,loopback,replace,cycle);
    }

    public int stopAudioMixing(){
        return this.mRtcEngine.stopAudioMixing();
    }
    public int pauseAudioMixing(){
        return this.mRtcEngine.pauseAudioMixing();
    }
    public int resumeAudioMixing(){
        return this.mRtcEngine.resumeAudioMixing();
    }
    public int adjustAudioMixingVolume(int volume){
        return this.mRtcEngine.adjustAudioMixingVolume(volume);
    }
    public int adjustAudioMixingPlayoutVolume(int volume){
        return this.mRtcEngine.adjustAudioMixingPlayoutVolume(volume);
    }
    public int adjustAudioMixingPublishVolume(int volume){
        return this.mRtcEngine.adjustAudioMixingPublishVolume(volume);
    }
    public int getAudioMixingPlayoutVolume(){
        return this.mRtcEngine.getAudioMixingPlayoutVolume();
    }
    public int getAudioMixingPublishVolume(){
       return this.mRtcEngine.getAudioMixingPublishVolume();
    }
    public int getAudioMixingDuration(){
        return this.mRtcEngine.getAudioMixingDuration();
    }
    /**
     * The engine method is spelled setDefaultAudioRoutetoSpeakerphone with a lowercase "to", while
     * this wrapper uses the capitalised name.
     */
    public int setDefaultAudioRouteToSpeakerphone(Boolean defaultToSpeaker){
        return this.mRtcEngine.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
    }
    public int setEnableSpeakerphone(Boolean enabled ){

        return this.mRtcEngine.setEnableSpeakerphone(enabled);
    }
    /**
     * Boxes the engine's boolean result for callers that expect a Boolean.
     */
    public Boolean isSpeakerphoneEnabled(){
        return this.mRtcEngine.isSpeakerphoneEnabled();
    }
    public Boolean isCameraTorchSupported(){
        return this.mRtcEngine.isCameraTorchSupported();
    }

    public int enableAudioVolumeIndication(int interval,int smooth,boolean report){
        return this.mRtcEngine.enableAudioVolumeIndication(interval,smooth,report);
    }
    public int adjustRecordingSignalVolume(int volume){
        return this.mRtcEngine.adjustRecordingSignalVolume(volume);
    }
    public int adjustUserPlaybackSignalVolume(int uid,int volume){
        return this.mRtcEngine.adjustUserPlaybackSignalVolume(uid,volume);
    }
    public int adjustPlaybackSignalVolume(int volume){
        return this.mRtcEngine.adjustPlaybackSignalVolume(volume);
    }
    public int enableLocalAudio(Boolean enabled){
        return this.mRtcEngine.enableLocalAudio(enabled);
    }
    public void enableLocalVideo(Boolean enabled){
         this.mRtcEngine.enableLocalVideo(enabled);
    }
    public void muteLocalAudioStream(Boolean muted){
        this.mRtcEngine.muteLocalAudioStream(muted);
    }
    public void muteLocalVideoStream(Boolean muted){
        this.mRtcEngine.muteLocalVideoStream(muted);
    }

    public void muteRemoteAudioStream(int uid,Boolean muted){
        this.mRtcEngine.muteRemoteAudioStream(uid,muted);
    }
    public void muteRemoteVideoStream(int uid,Boolean muted){
        this.mRtcEngine.muteRemoteVideoStream(uid,muted);
    }
    public void muteAllRemoteAudioStreams(Boolean muted){
        this.mRtcEngine.muteAllRemoteAudioStreams(muted);
    }
    public void muteAllRemoteVideoStreams(Boolean muted){
        this.mRtcEngine.muteAllRemoteVideoStreams(muted);
    }
    public void setDefaultMuteAllRemoteAudioStreams(Boolean muted){
        this.mRtcEngine.setDefaultMuteAllRemoteAudioStreams(muted);
    }
    public void setDefaultMuteAllRemoteVideoStreams(Boolean muted){
        this.mRtcEngine.setDefaultMuteAllRemoteVideoStreams(muted);
    }
    public void setCameraTorchOn(Boolean isOn){
        this.mRtcEngine.setCameraTorchOn(isOn);
    }
    public int getAudioMixingCurrentPosition(){
        return this.mRtcEngine.getAudioMixingCurrentPosition();
    }
    public int setAudioMixingPosition(int pos){
        return this.mRtcEngine.setAudioMixingPosition(pos);
    }
    public int setLocalRenderMode(int renderMode){
        return this.mRtcEngine.setLocalRenderMode(renderMode);
    }
    public int setRemoteRenderMode(int uid,int renderMode,int mirrorMode){
        return this.mRtcEngine.setRemoteRenderMode(uid,renderMode,mirrorMode);
    }

    public int setAudioEffectPreset(int preset){
        return this.mRtcEngine.setAudioEffectPreset(preset);
    }


    //回调

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        // Each event method builds a fresh JSON object with a "type" key set to the event name
        // plus the event's arguments, and sends it with invokeAndKeepAlive so the callback stays
        // usable for later events. When no callback has been stored yet, the object is built and
        // then discarded.
        JSONObject object = new JSONObject();
        try {
            object.put("type","onFirstRemoteVideoDecoded");
            object.put("uid",uid);
            object.put("width",width);
            object.put("height",height);
            object.put("elapsed",elapsed);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFirstLocalAudioFrame(int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onFirstLocalAudioFrame");
            object.put("uid",elapsed);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats rtcStats) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onLeaveChannel");
            // Only totalDuration is taken from the stats; the other RtcStats fields are not
            // forwarded.
            object.put("duration",rtcStats.totalDuration);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onJoinChannelSuccess");
            object.put("channel",channel);
            object.put("uid",uid);
            object.put("elapsed",elapsed);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onUserOffline");
            object.put("uid",uid);
            object.put("reason",reason);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onUserJoined");
            object.put("uid",uid);
            object.put("elapsed",elapsed);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLastmileQuality(int quality) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onLastmileQuality");
            object.put("quality",quality);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult lastmileProbeResult) {
        // The stats object is serialised with Gson into a JSON string, so "stats" holds a string
        // the JavaScript side must parse rather than a nested object. A new Gson instance is made
        // for each event.
        Gson gson=new Gson();
        JSONObject object = new JSONObject();

        try {
            object.put("type","onLastmileProbeResult");
            object.put("stats",gson.toJson(lastmileProbeResult));
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats localVideoStats) {

        Gson gson=new Gson();
        JSONObject object = new JSONObject();

        try {
            object.put("type","onLocalVideoStats");
            object.put("stats",gson.toJson(localVideoStats));
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocalAudioStats(IRtcEngineEventHandler.LocalAudioStats localAudioStats) {
        Gson gson=new Gson();
        JSONObject object = new JSONObject();

        try {
            object.put("type","onLocalAudioStats");
            object.put("stats",gson.toJson(localAudioStats));
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        JSONObject object = new JSONObject();

        // Unlike most handlers here, this one and the next few put values without a try/catch
        // around them.
        object.put("oldRole",oldRole);
        object.put("newRole",newRole);
        object.put("type","onClientRoleChanged");
        if(mJsCallBack!=null){
            mJsCallBack.invokeAndKeepAlive(object);
        }
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        JSONObject object = new JSONObject();

        object.put("state",state);
        object.put("reason",reason);
        object.put("type","onConnectionStateChanged");
        if(mJsCallBack!=null){
            mJsCallBack.invokeAndKeepAlive(object);
        }

    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        JSONObject object = new JSONObject();

        object.put("uid",uid);
        object.put("state",state);
        object.put("reason",reason);
        object.put("elapsed",elapsed);
        object.put("type","onRemoteAudioStateChanged");
        if(mJsCallBack!=null){
            mJsCallBack.invokeAndKeepAlive(object);
        }
    }

    @Override
    public void onRemoteSubscribeFallbackToAudioOnly(int uid, boolean isFallbackOrRecover) {
        JSONObject object = new JSONObject();

        object.put("uid",uid);
        object.put("isFallbackOrRecover",isFallbackOrRecover);
        object.put("type","onRemoteSubscribeFallbackToAudioOnly");
        if(mJsCallBack!=null){
            mJsCallBack.invokeAndKeepAlive(object);
        }
    }

    @Override
    public void onAudioMixingFinished() {
        JSONObject object = new JSONObject();
        // Carries no payload beyond the event name.
        object.put("type","onAudioMixingFinished");
        if(mJsCallBack!=null){
            mJsCallBack.invokeAndKeepAlive(object);
        }
    }

    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {
        JSONObject object = new JSONObject();

        object.put("state",state);
        object.put("errorCode",errorCode);
        object.put("type","onAudioMixingStateChanged");
        if(mJsCallBack!=null){
            mJsCallBack.invokeAndKeepAlive(object);
        }
    }

    @Override
    public void onRtcStats(IRtcEngineEventHandler.RtcStats stats) {
        Gson gson=new Gson();
        JSONObject object = new JSONObject();

        try {
            object.put("type","onRtcStats");
            // Serialised the same way as the probe result, so the full RtcStats arrives as a JSON
            // string under "stats".
            object.put("stats",gson.toJson(stats));
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        JSONObject object = new JSONObject();
        try {
            object.put("type","onNetworkQuality");
            object.put("uid",uid);
            object.put("txQuality",txQuality);
            object.put("rxQuality",rxQuality);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats) {
        Gson gson=new Gson();
        JSONObject object = new JSONObject();

        try {
            object.put("type","onRemoteVideoStats");
            object.put("stats",gson.toJson(stats));
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats) {
        Gson gson=new Gson();
        JSONObject object = new JSONObject();

        try {
            object.put("type","onRemoteAudioStats");
            object.put("stats",gson.toJson(stats));
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        JSONObject object = new JSONObject();

        try {
            List<JSONObject> userVolumes = new ArrayList<>();
            // Flattens each speaker into uid, volume, channelId and vad. An empty speakers array
            // still sends an empty userVolumes list together with totalVolume.
            for (IRtcEngineEventHandler.AudioVolumeInfo speaker : speakers) {
                JSONObject speakerInfo = new JSONObject();
                speakerInfo.put("uid", speaker.uid);
                speakerInfo.put("volume", speaker.volume);
                speakerInfo.put("channelId", speaker.channelId);
                speakerInfo.put("vad", speaker.vad);
                userVolumes.add(speakerInfo);
            }
            object.put("userVolumes",userVolumes);
            object.put("totalVolume",totalVolume);
            object.put("type","onAudioVolumeIndication");
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActiveSpeaker(int uid) {
        JSONObject object = new JSONObject();

        try {
            object.put("type","onActiveSpeaker");
            // The uid is sent under "speakerUid" rather than the "uid" key used by the other
            // events.
            object.put("speakerUid",uid);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        JSONObject object = new JSONObject();

        try {
            object.put("type","onAudioRouteChanged");
            // The routing value is sent under the key "route".
            object.put("route",routing);
            if(mJsCallBack!=null){
                mJsCallBack.invokeAndKeepAlive(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
