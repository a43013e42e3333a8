/*
 * WebView with a two-way message bridge to page script, keyed by handler names and matched up by
 * ids. Page messages enter through the JavaScript interface on the WebView's own thread and move
 * to the main looper. There a message either completes a pending native call by responseId or goes
 * to a registered handler with a reply function. Native calls get ids native_cb_1, native_cb_2 and
 * so on, kept until the page answers, and every outgoing message is evaluated on the main looper.
 */
package com.iflytek.core_lib.Bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.core_lib.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 带 JS 桥的 WebView。
 * 页面 → 原生：页面调用 window.NativeBridge.postMessage(json)，json 为
 * {handlerName, data, callbackId}（调用原生处理器）或 {responseId, responseData}（应答原生的调用）。
 * 原生 → 页面：执行 window.JSBridge._handleMessageFromNative(json)，json 的格式同上。
 * 消息都在主线程处理。
 */
public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE = "NativeBridge";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    /**
     * An entry stays until the page answers with its id; a call the page never answers keeps its
     * entry.
     */
    private final Map<String, CallBackFunction> mResponseCallbacks = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pre-incremented, so the first id is native_cb_1.
     */
    private long mUniqueId = 0;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(), JS_INTERFACE);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    /**
     * 调用页面注册的处理器，页面的应答交给 function。
     */
    public void callHandler(String handlerName, String data, CallBackFunction function) {
        JSONObject message = new JSONObject();
        // No callbackId is sent when function is null, so the page has nothing to answer.
        if (function != null) {
            String callbackId = "native_cb_" + (++mUniqueId);
            mResponseCallbacks.put(callbackId, function);
            message.put("callbackId", callbackId);
        }
        message.put("handlerName", handlerName);
        message.put("data", data);
        send(message);
    }

    private void send(JSONObject message) {
        // The whole message is JSON-quoted into a single string literal, and the call is skipped
        // while window.JSBridge is undefined.
        final String js = "window.JSBridge && window.JSBridge._handleMessageFromNative("
                + org.json.JSONObject.quote(message.toJSONString()) + ");";
        // evaluateJavascript has to run on the main thread, so calls made from other threads are
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, null);
        } else {
            mMainHandler.post(() -> evaluateJavascript(js, null));
        }
    }

    private void handleMessage(String json) {
        JSONObject message = JSON.parseObject(json);
        String responseId = message.getString("responseId");
        // A response completes at most one pending call; an unknown or repeated responseId is
        // ignored.
        if (responseId != null) {
            CallBackFunction function = mResponseCallbacks.remove(responseId);
            if (function != null) {
                function.onCallBack(message.getString("responseData"));
            }
            return;
        }
        final String callbackId = message.getString("callbackId");
        // A reply function is built for every incoming call, so a handler can always call it; the
        // reply goes back as responseId and responseData under the page's callbackId.
        CallBackFunction function = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                // 页面没有要应答时不回传
                if (callbackId != null) {
                    JSONObject response = new JSONObject();
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                    send(response);
                }
            }
        };
        String handlerName = message.getString("handlerName");
        BridgeHandler handler = mHandlers.get(handlerName);
        if (handler != null) {
            handler.handler(message.getString("data"), function);
        } else {
            // An unknown handler is only logged, and the page's callback, if any, is never
            // answered.
            LogUtil.e("BridgeWebView", "no handler: " + handlerName);
        }
    }

    /**
     * 页面调用的对象；WebView 在其自己的线程上调用，消息转到主线程处理。
     */
    public class JsInterface {
        @JavascriptInterface
        public void postMessage(final String json) {
            // Posting keeps every access to the two maps on the main looper, since HashMap is not
            // synchronized.
            mMainHandler.post(() -> handleMessage(json));
        }
    }
}
