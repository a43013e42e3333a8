/*
 * Connects iFlytek dictation to a page in a BridgeWebView. getInstance lazily builds one shared
 * instance, and its constructor creates and initializes the IatRecordUtil. initBridge must be
 * given the web view before recording, because every volume and result message is sent with
 * callHandler on it. startRecord hands the shared recognizerListener to IatRecordUtil. That
 * listener sends each volume as onVolumeResult, collects partial text into buffer, and sends the
 * final text, or an empty text on error, as onIatResult. Messages are IatResponse objects turned
 * into JSON by Gson.
 */
package com.iflytek.core_lib.msc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.core_lib.Bridge.BridgeWebView;
import com.iflytek.core_lib.Bridge.CallBackFunction;
import com.iflytek.core_lib.util.LogUtil;

/**
 * @description 讯飞语音识别的管理类
 */
public class MscManager {

    public static final String TAG = "MscManager";
    /**
     * Created by the first getInstance call, so only that call's context is kept; contexts passed
     * in later calls are ignored.
     */
    private static MscManager mscManager;

    private BridgeWebView bridgeWebView;

    //讯飞语音听写相关
    private IatRecordUtil iatRecordUtil;

    public MscManager(Context context) {
        iatRecordUtil = new IatRecordUtil(context);
        if (iatRecordUtil != null) {
            // The listener logs the same success message whatever init code it receives, so a
            // failed initialization only shows up later, when startRecord returns nonzero.
            iatRecordUtil.init(code -> Log.d(TAG, "Msc初始化成功"));
        }
    }

    public static MscManager getInstance(Context context) {
        if (mscManager == null) {
            mscManager = new MscManager(context);
        }
        return mscManager;
    }

    public void initBridge(BridgeWebView bridgeWebView) {
        this.bridgeWebView = bridgeWebView;
    }

    //添加Iat消息
    private void addIatMessage(String content, boolean isLast) {
        //填充数据
        IatResponse iatResponse = new IatResponse();
        iatResponse.setContent(content);
        iatResponse.setLast(isLast);
        // The page's reply reaches an empty callback and is ignored.
        bridgeWebView.callHandler("onIatResult", new Gson().toJson(iatResponse), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    //音量改变
    private void updateVolume(int volume) {

        IatResponse response = new IatResponse();
        // Only volume is set, so content and last keep IatResponse's defaults in the JSON.
        response.setVolume(volume);

        LogUtil.d("AIUIManager", volume + "");
        bridgeWebView.callHandler("onVolumeResult", new Gson().toJson(response), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    //开启识别
    public IatResponse startRecord() {
        // The empty content only acknowledges the start. Recognized text arrives later through
        // onIatResult; a start that fails ends at once with an empty last onIatResult.
        if (iatRecordUtil.startRecord(recognizerListener) != 0) {
            addIatMessage("", true);
        }
        IatResponse iatResponse = new IatResponse();
        iatResponse.setContent("");
        return iatResponse;
    }

    //停止识别
    public IatResponse stopRecord() {
        // Recognized text never comes back in this return value; it reaches the page only through
        // onIatResult.
        iatRecordUtil.stopRecord();
        IatResponse iatResponse = new IatResponse();
        iatResponse.setContent("");
        return iatResponse;
    }

    /**
     * Reset by onBeginOfSpeech at the start of each utterance and appended to by onResult, so text
     * from an earlier session is not carried over.
     */
    private StringBuffer buffer;

    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Every volume change becomes its own onVolumeResult message.
            updateVolume(volume);
        }

        @Override
        public void onBeginOfSpeech() {
            buffer = new StringBuffer();
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            Log.d(TAG, recognizerResult.getResultString());
            // The result string is JSON, the result_type that IatRecordUtil requests. JsonParser
            // turns it into plain text before it is appended.
            String text = JsonParser.parseIatResult(recognizerResult.getResultString());
            // Partial results are appended. The page gets a single message with the whole text
            // only when isLast marks the last result.
            buffer.append(text);
            if (isLast) {
                addIatMessage(buffer.toString(), isLast);
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // A failed session ends with an empty last onIatResult, so the page stops listening.
            Log.d(TAG, speechError.toString());
            addIatMessage("", true);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };
}
