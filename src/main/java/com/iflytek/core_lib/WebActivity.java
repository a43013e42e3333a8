/*
 * Shows the triage page. onCreate makes a BridgeWebView the whole content and registers the
 * closePage listener before loading the page, so the page can close the activity as soon as it
 * runs. It then loads the URL that XFXY builds from the launch extra.
 */
package com.iflytek.core_lib;

import android.app.Activity;
import android.os.Bundle;

import com.iflytek.core_lib.Bridge.BridgeWebView;

/**
 * 分诊页面：全屏 BridgeWebView 加载分诊服务的页面，参数为启动时的 "data"。
 */
public class WebActivity extends Activity {
    private BridgeWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new BridgeWebView(this);
        setContentView(mWebView);
        // uni-app 调用 closePage 时关闭本页
        new DYDZUniModule().setListener(mWebView, this, new DYDZUniModule.DydzModuleListener() {
            @Override
            public void closePage() {
                finish();
            }
        });
        // XFXY.initSDK must have run before this; a missing "data" extra gives null, and the URL
        // then carries no query.
        mWebView.loadUrl(XFXY.getInstance().getTriagePageUrl(getIntent().getStringExtra("data")));
    }
}
