/*
 * Reads text aloud with an iFlytek SpeechSynthesizer. The constructor creates the synthesizer and
 * opens the private preferences named by PREFER_NAME. startSpeak applies the parameters again from
 * those preferences on every call, so a changed preference takes effect on the next call. Stop,
 * pause and resume pass straight to the synthesizer when it is non-null. The synthesis listener
 * does nothing with any event.
 */
package com.iflytek.core_lib.msc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

/**
 * 讯飞语音合成工具类
 */

public class TtsSpeechUtil {
    private SpeechSynthesizer mTts;
    // 默认云端发音人
    private String voicer = "xiaoyan";
    private String[] mCloudVoicersEntries;
    private String[] mCloudVoicersValue;
    /**
     * Name of the private SharedPreferences file that holds the speed, pitch, volume and stream
     * values read in setParam.
     */
    private String PREFER_NAME = "com.iflytek.setting";
    // 引擎类型
    private String mEngineType = "cloud";

    private SharedPreferences mSharedPreferences;

    public TtsSpeechUtil(Context context){
        // mTtsInitListener is a field initializer, so it has already run and is non-null when the
        // constructor body passes it here.
        mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
        mSharedPreferences = context.getSharedPreferences( PREFER_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 初始化监听器。
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // A nonzero code is only logged. startSpeak still goes ahead and calls the
            // synthesizer.
            if (code != 0) {
                Log.d("TTS","初始化失败,错误码："+code);
            }
        }
    };

    /**
     * 开始合成
     *
     * @param text 合成的文字
     */
    public void startSpeak(String text) {
        // 设置参数
        setParam();
        // A nonzero code is only logged and is not returned, so callers cannot see that synthesis
        // failed.
        int code = mTts.startSpeaking(text, mTtsListener);
        if (code != 0) {
            Log.d("TTS", "合成失败,错误码："+code);
        }
    }

    /**
     * 停止合成
     */
    public void stopSpeak() {
        // These checks guard against a null synthesizer before each pass-through call.
        if (null != mTts) {
            mTts.stopSpeaking();
        }
    }

    /**
     * 暂停合成
     **/
    public void pauseSpeak() {
        if (null != mTts) {
            mTts.pauseSpeaking();
        }
    }

    /**
     * 继续播放
     **/
    public void resumeSpeak() {
        if (null != mTts) {
            mTts.resumeSpeaking();
        }
    }


    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        // Every callback is empty, so completion, progress and errors from synthesis are not
        // handled.
        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {

        }

        @Override
        public void onCompleted(SpeechError speechError) {

        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * 参数设置
     */
    private void setParam() {
        // 清空参数
        mTts.setParameter("params", null);
        // 根据合成引擎设置相应参数
        if (mEngineType.equals("cloud")) {
            // mEngineType is only ever "cloud", so this branch is the one taken. A missing
            // preference falls back to its default: with no speed_preference saved, speed is "50".
            mTts.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            mTts.setParameter("voice_name", voicer);
            // 设置合成语速
            mTts.setParameter("speed", mSharedPreferences.getString("speed_preference", "50"));
            // 设置合成音调
            mTts.setParameter("pitch", mSharedPreferences.getString("pitch_preference", "50"));
            // 设置合成音量
            mTts.setParameter("volume", mSharedPreferences.getString("volume_preference", "50"));
        } else {
            // In local mode the voice name is set to empty instead of voicer.
            mTts.setParameter("engine_type", "local");
            mTts.setParameter("voice_name", "");
        }
        // 设置扬声器播放
        mTts.setParameter("stream_type", mSharedPreferences.getString("stream_preference", "3"));

        //解决在播放音频的时候录音断掉的问题
        mTts.setParameter("request_audio_focus", "true");
        // 设置音频保存路径
        mTts.setParameter("audio_format", "wav");
        // Each synthesis writes its audio to the same msc/tts.wav path under external storage, so
        // the previous file is replaced.
        mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");
    }

}
