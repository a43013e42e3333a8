// Stand-in for the iFlytek speech SDK's SpeechSynthesizer (a cloud speech service, not to be had
// here): it keeps the text it is asked to speak and whether it speaks or is paused,
// and acknowledges each call to its listener on the main thread. No sound is made.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    private static SpeechSynthesizer sSynthesizer;

    private SynthesizerListener mListener;
    private String mText;
    private boolean mSpeaking;
    private boolean mPaused;

    /** The service keeps one synthesizer; a new one replaces it. The set-up is acknowledged with 0. */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        sSynthesizer = new SpeechSynthesizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return sSynthesizer;
    }

    public static SpeechSynthesizer getSynthesizer() {
        return sSynthesizer;
    }

    /** Parameters tune the cloud service's engine, which is not here; each is accepted. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /** Returns 0 and reports onSpeakBegin; nothing to speak or no listener gives -1. */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        if (text == null || text.isEmpty() || listener == null) {
            return -1;
        }
        mText = text;
        mListener = listener;
        mSpeaking = true;
        mPaused = false;
        post(listener::onSpeakBegin);
        return 0;
    }

    public void stopSpeaking() {
        mSpeaking = false;
        mPaused = false;
    }

    public void pauseSpeaking() {
        if (mSpeaking && !mPaused) {
            mPaused = true;
            post(mListener::onSpeakPaused);
        }
    }

    public void resumeSpeaking() {
        if (mSpeaking && mPaused) {
            mPaused = false;
            post(mListener::onSpeakResumed);
        }
    }

    public boolean isSpeaking() {
        return mSpeaking;
    }

    /** The text of the latest startSpeaking. */
    public String getSpeakingText() {
        return mText;
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
