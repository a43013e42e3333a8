// Stand-in for the iFlytek speech SDK's SpeechError (a cloud speech service): an error the service
// reports; the project only logs it.
package com.iflytek.cloud;

public class SpeechError {
}
