// Stand-in for the iFlytek speech SDK's RecognizerResult (a cloud speech service): one piece of
// recognized text as the service's JSON. Only a test, playing the service, makes one.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResultString;

    public RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
