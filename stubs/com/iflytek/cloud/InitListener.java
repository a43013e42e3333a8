// Stand-in for the iFlytek speech SDK's InitListener (a cloud speech service): engine set-up result.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
