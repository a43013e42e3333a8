// Stand-in for the iFlytek speech SDK's SpeechRecognizer (a cloud speech service, not to be had
// here): it keeps the listener and whether it listens, and acknowledges a start with
// onBeginOfSpeech and a stop with onEndOfSpeech. Recognized speech comes only from a test, which
// plays the service through getListener().
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
    private static SpeechRecognizer sRecognizer;

    private RecognizerListener mListener;
    private boolean mListening;

    /** The service keeps one recognizer; a new one replaces it. The set-up is acknowledged with 0. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        sRecognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return sRecognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return sRecognizer;
    }

    /** Parameters tune the cloud service's engine, which is not here; each is accepted. */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /** Returns 0 and reports onBeginOfSpeech on the main thread; without a listener, -1. */
    public int startListening(final RecognizerListener listener) {
        if (listener == null) {
            return -1;
        }
        mListener = listener;
        mListening = true;
        new Handler(Looper.getMainLooper()).post(listener::onBeginOfSpeech);
        return 0;
    }

    public void stopListening() {
        mListening = false;
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(mListener::onEndOfSpeech);
        }
    }

    public boolean isListening() {
        return mListening;
    }

    /** The listener of the latest session: what the service would call. */
    public RecognizerListener getListener() {
        return mListener;
    }
}
