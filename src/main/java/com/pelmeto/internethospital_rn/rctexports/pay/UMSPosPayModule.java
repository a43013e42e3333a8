/*
 * Exposes payment to JavaScript as the "UMSPosPay" native module. payWithChannel fills one shared
 * UnifyPayRequest with a channel and payload, hands it to the UnifyPayPlugin, and settles the
 * caller's promise from the plugin's result callback. Each initialized instance adds itself to a
 * static list. handleIntent can then pass an incoming Intent through every listed instance's
 * WeChat API object, with that instance as the event handler, so responses arrive in its onResp.
 * onResp forwards mini-program launch responses to the plugin's WeChat listener. handleIntent uses
 * each instance's api, which only registerWechat creates.
 */
package com.pelmeto.internethospital_rn.rctexports.pay;

import android.content.Intent;
import android.util.Log;

import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class UMSPosPayModule extends ReactContextBaseJavaModule implements IWXAPIEventHandler {
    private IWXAPI api;
    private String TAG = "debug";
    private ReactApplicationContext mContext;
    private final UnifyPayRequest mPayRequest;
    private final UnifyPayPlugin mPayPlugin;
    /**
     * Static registry shared by all instances. Entries are added in initialize and removed in
     * onCatalystInstanceDestroy, so handleIntent reaches only modules whose bridge has not been
     * torn down.
     */
    private static ArrayList<UMSPosPayModule> modules = new ArrayList<UMSPosPayModule>();
    public UMSPosPayModule(ReactApplicationContext context) {
        super(context);
        this.mContext = context;
        this.mPayPlugin = UnifyPayPlugin.getInstance(this.mContext);
        this.mPayRequest = new UnifyPayRequest();
    }

    public void initialize() {
        super.initialize();
        modules.add(this);
    }

    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (api != null) {
            api = null;
        }
        modules.remove(this);
    }

    @Override
    public String getName() {
        return "UMSPosPay";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    // 注册微信appid
    @ReactMethod
    public void registerWechat(String appid) {
        // Replaces any API object from an earlier call, so the appid registered last is the one
        // handleIntent uses for this instance.
        api = WXAPIFactory.createWXAPI(mContext, appid);
    }

    /**
     * Static so that code holding no module reference can deliver an Intent. Each registered
     * instance is passed as the handler, so a response is delivered once per listed module.
     */
    public static void handleIntent(Intent intent) {
        for (UMSPosPayModule module: modules) {
            module.api.handleIntent(intent, module);
        }
    }


    @ReactMethod
    public void payWithChannel(String channel, String data, final Promise promise) {
        // The request object and the plugin listener are shared across calls. Each call overwrites
        // channel and data and registers a new listener, so after overlapping calls the most
        // recent listener is the one set on the plugin.
        mPayRequest.payChannel = channel;
        mPayRequest.payData = data;
        mPayPlugin.setListener(new UnifyPayListener() {
            @Override
            public void onResult(String resultCode, String resultInfo) {
                WritableMap map = Arguments.createMap();

                // Only result code "0000" resolves, with resultInfo under PAY_SUCCESS. Any other
                // code rejects with that code and resultInfo as the message.
                if (resultCode.equals("0000")) {
                    map.putString("PAY_SUCCESS", resultInfo);
                    promise.resolve(map);
                } else {
                    promise.reject(resultCode, resultInfo);
                }

            }
        });
        mPayPlugin.sendPayRequest(mPayRequest);
    }

    /**
     * WeChat requests are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only mini-program launch responses are acted on; every other response type is dropped
        // without logging.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = launchMiniProgramResp.extMsg;
            Log.d(TAG, "onResp   ---   " + extraData);
            String str = "onResp   ---   errStr：" + baseResp.errStr + " --- errCode： " + baseResp.errCode + " --- transaction： " + baseResp.transaction + " --- openId：" + baseResp.openId + " --- extMsg：" + launchMiniProgramResp.extMsg;
            Log.d(TAG, str);

            // Hands the whole response, with the context, to the plugin's WeChat listener; the
            // extMsg logged above is not passed on separately.
            mPayPlugin.getWXListener().onResponse(mContext, baseResp);

        }
    }
}
