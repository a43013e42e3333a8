/*
 * Connects uni-app JavaScript calls to a native registration web flow. initWithSecKey opens
 * PermissionsTransitionActivity with the options serialized to JSON, and stores the JS callback in
 * a static map under its own method name. setListener sets up the JS bridge on a given web view,
 * so that department and doctor results from the page go back through that stored callback. The
 * map and the close listener are static, so all module instances share them. Results reach JS only
 * if initWithSecKey has run before the page reports one.
 */
package com.iflytek.core_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.iflytek.core_lib.Bridge.BridgeWebView;
import com.iflytek.core_lib.util.IHttpCallBack;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class DYDZUniModule extends UniModule {
    /**
     * Static, so the callback outlives the module instance that stored it; only the key
     * "initWithSecKey" is written or read, and each new call replaces the earlier callback.
     */
    private static Map<String, UniJSCallback> callbackMap = new HashMap<>();

    /**
     * Takes the web view that hosts the page. It sets the static close listener, routes bridge
     * results to the stored JS callback, then submits a fixed registration record to
     * XFXY.onRegistered, whose success and failure replies do nothing.
     */
    public void setListener(BridgeWebView webView, Context mContext, DydzModuleListener listener) {

        dydzModuleListener = listener;
        XFXY.getInstance().initJsBridge(webView, mContext, new RegisterMethod.ResultListener() {
            @Override
            public void onDeptResult(String deptBean) {
                // Without an earlier initWithSecKey call there is no callback, so the result is
                // dropped; invokeAndKeepAlive lets the one callback receive both department and
                // doctor results, each as {"code": <page data>}.
                if (callbackMap.get("initWithSecKey") != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", deptBean);
                    callbackMap.get("initWithSecKey").invokeAndKeepAlive(ret);
                }
            }

            @Override
            public void onDocResult(String docResult) {
                if (callbackMap.get("initWithSecKey") != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", docResult);
                    callbackMap.get("initWithSecKey").invokeAndKeepAlive(ret);
                }
            }

            @Override
            public void onBack(String result) {

            }
        });
        // Assembled by string concatenation with escaped quotes; the embedded newlines are only
        // whitespace inside the JSON.
        String json = "{\n" +
                "\"deptName\":\"呼吸内科\",\n" +
                "\"hosId\":\"ay001\",\n" +
                "\"hosName\":\"示例诊疗中心\",\n" +
                "\"regDeptCode\":\"hxnk001\",\n" +
                "\"regDeptName\":\"呼吸内科门诊\",\n" +
                "\"docId\":\"ys0001\",\n" +
                "\"docName\":\"张医生\",\n" +
                "\"userName\":\"张三\",\n" +
                "\"userGender\":\"男\",\n" +
                "\"userAge\":\"18\",\n" +
                "\"phone\":\"13800000000\",\n" +
                "\"registerNo\":\"0001\",\n" +
                "\"hisRegisterNo\":\"0001\"\n" +
                "}";
        XFXY.getInstance().onRegistered(json, new IHttpCallBack() {
            @Override
            public void onSuccess(ResponseBean result) {
            }

            @Override
            public void onFailure(ResponseBean responseBean) {

            }
        });

    }

    /**
     * uiThread = true runs this on the UI thread. Without a uni-app instance whose context is an
     * Activity no page opens, but the callback is still stored.
     */
    @UniJSMethod(uiThread = true)
    public void initWithSecKey(JSONObject options, UniJSCallback callback) {

        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), PermissionsTransitionActivity.class);
            Gson gson = new Gson();
            // Gson serializes the fastjson JSONObject as a map, so the extra is a JSON object
            // string that is passed on unchanged to WebActivity.
            intent.putExtra("data", gson.toJson(options));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity) mUniSDKInstance.getContext()).startActivity(intent);

        }
        callbackMap.put("initWithSecKey", callback);
    }


    public interface DydzModuleListener {
        void closePage();

    }

    /**
     * Static, so the listener from the most recent setListener call serves closePage on every
     * instance.
     */
    private static DydzModuleListener dydzModuleListener;

    @UniJSMethod(uiThread = true)
    public void closePage(JSONObject options, UniJSCallback callback) {
        // Does nothing until setListener has run, and the JS callback is never answered.
        if (dydzModuleListener != null) {
            dydzModuleListener.closePage();
        }
    }

}
