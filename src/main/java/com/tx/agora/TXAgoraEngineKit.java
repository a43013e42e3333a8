/*
 * Exposes a Weex module through which JavaScript drives a real-time audio and video engine and
 * downloads files to the device. Nearly every method looks up the shared AgoraEngineKit for the
 * current Weex instance's context and forwards its arguments unchanged, returning the kit's int or
 * Boolean result where there is one, so engine state lives in that shared kit and not in this
 * module. Methods flagged uiThread = true run on the UI thread, and those flagged false run on the
 * Weex JS thread. The one piece of real work done here is downloadUrls: it starts a background
 * thread per URL, writes each file under the external storage Download folder, and posts a success
 * or error object back to the JS callback through a main-thread Handler.
 */
package com.tx.agora;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.agora.rtc.video.VideoCanvas;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * As a DestroyableModule, it has destroy() called by Weex when its instance is torn down. Every
 * engine call reads mWXSDKInstance.getContext() afresh, so each kit lookup uses the context of the
 * instance that owns this module.
 */
public class TXAgoraEngineKit extends WXSDKEngine.DestroyableModule {
  /**
   * Bound to the main looper. Download threads post their results through it, so the JS callback
   * runs on the main thread and not on the worker that did the transfer.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Void engine toggles run on the UI thread. They return nothing, so the JS caller gets no status
   * back for them.
   */
  @JSMethod(uiThread = true)
  public void enableAudio() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableAudio();
  }

  @JSMethod(uiThread = true)
  public void disableAudio() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .disableAudio();
  }
  @JSMethod(uiThread = true)
  public void enableVideo() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableVideo();
  }

  @JSMethod(uiThread = true)
  public void disableVideo() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .disableVideo();
  }

  public void setupLocalVideo(VideoCanvas local) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setupLocalVideo(local);
  }

  @JSMethod(uiThread = true)
  public void startPreview() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .startPreview();
  }

  @JSMethod(uiThread = true)
  public void stopPreview() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .stopPreview();
  }

  /**
   * Runs on the JS thread, which lets the kit's int status come back to the JS caller as the
   * call's return value instead of through a callback.
   */
  @JSMethod(uiThread = false)
  public int switchCamera() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .switchCamera();
  }

  @JSMethod(uiThread = false)
  public int setAudioProfile(Integer profile, Integer scenario) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setAudioProfile(profile, scenario);
  }

  @JSMethod(uiThread = false)
  public int enableInEarMonitoring(boolean enabled) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableInEarMonitoring(enabled);
  }

  @JSMethod(uiThread = false)
  public int setInEarMonitoringVolume(Integer value) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setInEarMonitoringVolume(value);
  }

  @JSMethod(uiThread = false)
  public int setChannelProfile(Integer profile) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setChannelProfile(profile);
  }

  /**
   * The callback is handed to the kit as is. When and how often it fires is decided there, not
   * here.
   */
  @JSMethod(uiThread = false)
  public int joinChannel(String token, String channelId, String info, int uid, JSCallback callback) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .joinChannel(token, channelId, info, uid, callback);
  }


  @JSMethod(uiThread = false)
  public int leaveChannel() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .leaveChannel();
  }

  @JSMethod(uiThread = false)
  public int setClientRole(Integer role) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setClientRole(role);
  }

  @JSMethod(uiThread = false)
  public int setupRemoteVideo(VideoCanvas remote) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setupRemoteVideo(remote);
  }

  @JSMethod(uiThread = false)
  public int addPublishStreamUrl(String url, boolean transcodingEnabled) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .addPublishStreamUrl(url, transcodingEnabled);
  }

  @JSMethod(uiThread = false)
  public int setBeautyEffectOptions(Boolean enabled, float lighteningLevel, float smoothnessLevel, float rednessLevel, float sharpnessLevel) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setBeautyEffectOptions(enabled, lighteningLevel, smoothnessLevel, rednessLevel, sharpnessLevel);
  }

  /**
   * The JSON object is passed through without inspection, so the keys it must contain are set by
   * the kit's parsing.
   */
  @JSMethod(uiThread = false)
  public int setVideoEncoderConfiguration(JSONObject configurationObj) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setVideoEncoderConfiguration(configurationObj);
  }


  @JSMethod(uiThread = false)
  public int playEffect(JSONObject playEffectOptions) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .playEffect(playEffectOptions);
  }

  @JSMethod(uiThread = false)
  public int startAudioMixing(JSONObject option) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .startAudioMixing(option);
  }

  @JSMethod(uiThread = false)
  public int stopAudioMixing() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .stopAudioMixing();
  }

  @JSMethod(uiThread = false)
  public int pauseAudioMixing() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .pauseAudioMixing();
  }

  @JSMethod(uiThread = false)
  public int resumeAudioMixing() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .resumeAudioMixing();
  }

  @JSMethod(uiThread = false)
  public int adjustAudioMixingVolume(int volume) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .adjustAudioMixingVolume(volume);
  }

  @JSMethod(uiThread = false)
  public int enableWebSdkInteroperability(boolean enabled) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableWebSdkInteroperability(enabled);
  }


  @JSMethod(uiThread = false)
  public int adjustAudioMixingPlayoutVolume(int volume) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .adjustAudioMixingPlayoutVolume(volume);
  }

  @JSMethod(uiThread = false)
  public int adjustAudioMixingPublishVolume(int volume) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .adjustAudioMixingPublishVolume(volume);
  }

  @JSMethod(uiThread = false)
  public int getAudioMixingPlayoutVolume() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .getAudioMixingPlayoutVolume();
  }

  @JSMethod(uiThread = false)
  public int getAudioMixingPublishVolume() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .getAudioMixingPublishVolume();
  }

  @JSMethod(uiThread = false)
  public int getAudioMixingDuration() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .getAudioMixingDuration();
  }

  @JSMethod(uiThread = false)
  public int stopAllEffects() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .stopAllEffects();
  }

  @JSMethod(uiThread = false)
  public int stopEffect(int soundId) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .stopEffect(soundId);
  }

  @JSMethod(uiThread = false)
  public int setLocalVoiceReverbPreset(int preset) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setLocalVoiceReverbPreset(preset);
  }


  @JSMethod(uiThread = false)
  public int getAudioMixingCurrentPosition() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .getAudioMixingCurrentPosition();
  }


  @JSMethod(uiThread = false)
  public int setAudioMixingPosition(int pos) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setAudioMixingPosition(pos);
  }

  @JSMethod(uiThread = false)
  public int setLocalRenderMode(int renderMode) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setLocalRenderMode(renderMode);
  }

  @JSMethod(uiThread = false)
  public int setRemoteRenderMode(int remoteUid, int renderMode, int mirrorMode) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setRemoteRenderMode(remoteUid, renderMode, mirrorMode);
  }

  @JSMethod(uiThread = false)
  public int setAudioEffectPreset(int preset) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setAudioEffectPreset(preset);
  }

  /**
   * Like the other void calls, it runs on the UI thread. Later calls in this module still go
   * through sharedInstance with the same context.
   */
  @JSMethod(uiThread = true)
  public void destroyRtc() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .destroyRtc();
  }

  @JSMethod(uiThread = false)
  public int setDefaultAudioRouteToSpeakerphone(Boolean defaultToSpeaker) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setDefaultAudioRouteToSpeakerphone(defaultToSpeaker);
  }

  @JSMethod(uiThread = false)
  public int setEnableSpeakerphone(Boolean enableSpeaker) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setEnableSpeakerphone(enableSpeaker);
  }

  /**
   * Returns a boxed Boolean taken straight from the kit, on the JS thread, so JS receives it
   * synchronously.
   */
  @JSMethod(uiThread = false)
  public Boolean isSpeakerphoneEnabled() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .isSpeakerphoneEnabled();
  }

  @JSMethod(uiThread = false)
  public Boolean isCameraTorchSupported() {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .isCameraTorchSupported();
  }

  @JSMethod(uiThread = false)
  public int enableAudioVolumeIndication(int interval, int smooth, boolean enableVad) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableAudioVolumeIndication(interval, smooth, enableVad);
  }

  @JSMethod(uiThread = false)
  public int adjustRecordingSignalVolume(int volume) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .adjustRecordingSignalVolume(volume);
  }

  @JSMethod(uiThread = false)
  public int adjustUserPlaybackSignalVolume(int uid, int volume) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .adjustUserPlaybackSignalVolume(uid, volume);
  }


  @JSMethod(uiThread = false)
  public int adjustPlaybackSignalVolume(int volume) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .adjustPlaybackSignalVolume(volume);
  }

  @JSMethod(uiThread = false)
  public int enableLocalAudio(Boolean enabled) {
    return AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableLocalAudio(enabled);
  }

  @JSMethod
  public void enableLocalVideo(Boolean enabled) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .enableLocalVideo(enabled);
  }

  @JSMethod
  public void muteLocalAudioStream(Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .muteLocalAudioStream(muted);
  }

  @JSMethod
  public void muteLocalVideoStream(Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .muteLocalVideoStream(muted);
  }

  @JSMethod
  public void muteRemoteAudioStream(int uid, Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .muteRemoteAudioStream(uid, muted);
  }

  @JSMethod
  public void muteRemoteVideoStream(int uid, Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .muteRemoteVideoStream(uid, muted);
  }

  @JSMethod
  public void muteAllRemoteAudioStreams(Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .muteAllRemoteAudioStreams(muted);
  }

  @JSMethod
  public void muteAllRemoteVideoStreams(Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .muteAllRemoteVideoStreams(muted);
  }

  @JSMethod
  public void setDefaultMuteAllRemoteAudioStreams(Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setDefaultMuteAllRemoteAudioStreams(muted);
  }

  @JSMethod
  public void setDefaultMuteAllRemoteVideoStreams(Boolean muted) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setDefaultMuteAllRemoteVideoStreams(muted);
  }

  /**
   * The recording configuration and callback go to the kit together. Any progress or result
   * reporting happens through that callback.
   */
  @JSMethod
  public void startAudioRecording(JSONObject audioRecordingConfiguration, JSCallback callback) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .startAudioRecording(audioRecordingConfiguration,callback);
  }

  @JSMethod
  public void stopAudioRecording() {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .stopAudioRecording();
  }

  @JSMethod
  public void setCameraTorchOn(Boolean isOn) {
    AgoraEngineKit
      .sharedInstance(mWXSDKInstance.getContext())
      .setCameraTorchOn(isOn);
  }

  /**
   * Returns at once and does not wait for any download. Results arrive later on the callback, one
   * message per entry.
   */
  @JSMethod
  public void downloadUrls(String localUrlList,JSCallback callback){
    // Each download reports to the callback of the call that started it, even when a later
    // downloadUrls call comes while it is still running.
    // The list is split on commas only, and every entry becomes a download. An empty input yields
    // one empty entry, which fails in new URL and ends in the catch block.
    List<String> urlList= Arrays.asList(localUrlList.split(","));
    // Each entry starts its own thread immediately, and nothing caps how many run at once. Results
    // may arrive in any order, so JS has to match them by their url field.
    for (String url:urlList) {
      downFile(url, callback);
    }
  }

  /**
   * Spawns a fresh unpooled thread per call. All stream and connection handles are declared
   * outside the try so that the finally block can release whichever of them got opened.
   */
  private void downFile(final String url, final JSCallback callback) {
    new Thread() {
      public void run() {
        OutputStream output = null;
        InputStream input = null;
        HttpURLConnection conn = null;
        try {
          boolean externalStorageAvailable;
          // When external storage is not mounted, the thread returns before any network work. No
          // callback is posted in that case, and the finally block finds nothing to close.
          String status = Environment.getExternalStorageState();
          if (status.equals(Environment.MEDIA_MOUNTED)) {
            externalStorageAvailable = true;
          } else {
            externalStorageAvailable = false;
          }
          if (!externalStorageAvailable) {
            return;
          }
          URL myURL = new URL(url);
          conn = (HttpURLConnection) myURL.openConnection();
          // 50000 ms bounds only the connection phase. No read timeout is set, so a transfer that
          // stalls after connecting is not cut short here.
          conn.setConnectTimeout(50000);
          Log.e("TAG","conn"+ conn.getInputStream());
          // For HTTP error statuses, HttpURLConnection throws an IOException from getInputStream,
          // so a missing file on the server ends in the catch branch with an error report.
          input = conn.getInputStream();
          createSDDir("Download");
          // The file name is everything after the last slash. A url ending in /media/song.mp3 is
          // saved as Download/song.mp3, and any query string stays in the name. FileOutputStream
          // truncates an existing file, so two URLs with the same last segment write over each
          // other.
          final File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile() + "/Download/" + url.substring(url.lastIndexOf("/") + 1));
          output = new FileOutputStream(file);

          byte[] buffer = new byte[1024];
          BufferedInputStream in = new BufferedInputStream(input);
          int len = 0;
          // Copies in 1024-byte chunks, writing only the len bytes each read filled. read returns
          // -1 only at the end of the stream.
          while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
          }
          output.close();
          in.close();
          input.close();
          // The end of the stream is the end of the file, whether or not the server sent a length.
          mainHandler.post(new Runnable() {
            // Runs later on the main looper. file and url are final captures, so the posted
            // message still names this download even after the worker thread has moved on.
            @Override public void run() {
              // Report the local path to JS once the whole file has been written
              JSONObject localPath=new JSONObject();
              try {
                localPath.put("url",url);
                localPath.put("filePath",file.toString());
                if (callback!=null){
                  // invokeAndKeepAlive leaves the JS callback registered. Plain invoke is
                  // one-shot, so with it only the first of several downloads sharing this callback
                  // would reach JS.
                  callback.invokeAndKeepAlive(localPath);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          });
        } catch (final Exception e) {
          // A failed download reports its url and the error to the same callback.
          mainHandler.post(new Runnable() {
            @Override public void run() {
              // The success message carries url and filePath, and the failure message carries url
              // and error. JS tells the two outcomes apart by which key is present.
              JSONObject failure=new JSONObject();
              failure.put("url",url);
              failure.put("error",e.toString());
              if (callback!=null){
                callback.invokeAndKeepAlive(failure);
              }
            }
          });
          // The stack trace goes to the log on the worker thread, while the copy posted above
          // reaches JS only as e.toString().
          e.printStackTrace();
        } finally {
          // The streams and the connection are released after an error too. Closing twice is
          // harmless.
          try {
            // output is closed before input. Any IOException here is only logged, and execution
            // still goes on to the disconnect below.
            if (output != null) output.close();
            if (input != null) input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Runs after both success and failure, so each connection opened by this thread is
          // released before the thread ends.
          if (conn != null) conn.disconnect();
        }
      }
    }.start();
  }

  /**
   * Builds the path from the external storage root and one folder name, for example root plus
   * "/Download".
   */
  public File createSDDir(String dirName) {
    File dir = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/" + dirName);
    // mkdir creates only the last path component and returns false if the folder already exists or
    // cannot be made. That result is ignored, so the File comes back either way, and a folder that
    // is truly missing makes the later FileOutputStream throw into the download's catch branch.
    dir.mkdir();
    return dir;
  }

  /**
   * Empty, so nothing is stopped when the instance is destroyed. Download threads that are still
   * running finish and still post to mainHandler, and the engine kit is left untouched unless
   * destroyRtc was called.
   */
  @Override public void destroy() {

  }
}
