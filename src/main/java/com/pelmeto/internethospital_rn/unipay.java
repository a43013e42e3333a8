/*
 * Weex module that makes the unified pay plugin available to JavaScript. initSDK registers this
 * module as the plugin's result listener, payWX sends a payment request built from its params, and
 * onResult passes the plugin's outcome to the callback saved by the latest payWX call. initSDK has
 * to run first for any result to arrive.
 */
package com.pelmeto.internethospital_rn;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class unipay extends WXSDKEngine.DestroyableModule implements UnifyPayListener {

    /**
     * Overwritten by each payWX call, so onResult answers only the most recent one.
     */
    private JSCallback mJsCallback;

    //初始化插件
    @JSMethod
    public void initSDK(JSONObject params, JSCallback callback){
        UnifyPayPlugin upPlugin = UnifyPayPlugin.getInstance(mWXSDKInstance.getContext());
        //注册监听。注意UnifyPayListener是接口。
        if (upPlugin.setListener(this) != null){
            JSONObject result = new JSONObject();
            result.put("ret", 0);
            callback.invokeAndKeepAlive(result);
        }
    }

    // 微信支付
    @JSMethod
    public void payWX(JSONObject params, JSCallback callback) {
        mJsCallback = callback;
        // When the payData key is missing, an empty string is sent to the plugin.
        String payData = "";
        if (params.containsKey("payData")) {
            payData = params.getString("payData");
        }

        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "01";
        msg.payData = payData;
        UnifyPayPlugin.getInstance(mWXSDKInstance.getContext()).sendPayRequest(msg);
    }

    @Override
    public void onResult(String resultCode, String resultInfo) {
        JSONObject object = new JSONObject();
        // Keys are left out when the plugin passes null; invokeAndKeepAlive keeps the callback
        // usable for later results.
        if(resultCode != null) object.put("code", resultCode);
        if (resultInfo != null) object.put("resultInfo", resultInfo);
        mJsCallback.invokeAndKeepAlive(object);
    }

    @Override
    public void destroy() {
    }
}
