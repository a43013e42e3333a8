/*
 * Drives an iFlytek SpeechRecognizer for dictation. The constructor keeps only the context. init
 * creates the recognizer and applies a fixed parameter set, so init must run before startRecord,
 * stopRecord or isListening, which all use that recognizer. Recognized text goes to the
 * RecognizerListener given to startRecord, not back through this class.
 */
package com.iflytek.core_lib.msc;

import android.content.Context;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;

/**
 * 语音听写工具类
 */
public class IatRecordUtil {
    private SpeechRecognizer mIat;// 语音听写对象
    private Context mContext;// 上下文
    /**
     * Passed to the recognizer unchanged by setParam; nothing here changes it.
     */
    private String mEngineType = "cloud";// 引擎类型
    /**
     * Holds the result of the latest startListening call and is overwritten on each startRecord.
     */
    private int ret = 0;// 函数调用返回值

    public IatRecordUtil(Context context) {
        mContext = context;
    }

    /** 初始化听写 */
    public void init(InitListener listener) {
        // The listener only reports how initialization went. setParam runs right away, so the
        // parameters are set before any startListening call.
        mIat = SpeechRecognizer.createRecognizer(mContext, listener);
        setParam();
    }

    /** 听写参数设置 */
    private void setParam() {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        //设置语义场景，可以将当前场景标识为搜索场景
        mIat.setParameter( "domain","jdsearch" );

        //设置语音采样率为16K
        mIat.setParameter("sample_rate", "16000");
        //设置持续超时时间，单位为ms
        mIat.setParameter("speech_timeout","1700000");
        //设置静音最长检测
        mIat.setParameter("vad_bos", "4000");
//        设置后语音检测
        mIat.setParameter("vad_eos", "10000");
        mIat.setParameter("asr_ptt", "1");
    }

    /** 开始录音 */
    public int startRecord(RecognizerListener listener) {
        // Any nonzero return counts as failure. It is shown as a toast and returned to the caller.
        ret = mIat.startListening(listener);
        if (ret != 0) {
            Toast.makeText(mContext, "听写失败", Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    /** 停止录音 */
    public void stopRecord() {
        // The check makes stopRecord do nothing when no session is active, so calling it twice is
        // harmless.
        if (mIat.isListening()) {
            mIat.stopListening();
        }
    }

    public boolean isListening() {
        return mIat.isListening();
    }

    /**
     * 回调
     */
    public interface SpeechOverListener {
         /**
          * Callback that carries the recognized text together with a long time value.
          */
         void onVoiceInfo(String voiceInfo, long time);
    }

}
