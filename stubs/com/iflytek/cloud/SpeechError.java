// Stand-in for the iFlytek speech SDK's SpeechError (a cloud speech service): an error the service
// reports; the project logs it and ends the page's listening.
package com.iflytek.cloud;

public class SpeechError {
}
