/*
 * Tests UMSPosPayModule's payment results and the route of a WeChat mini-program response. The
 * module comes from the React context, and each payWithChannel is settled through the shared
 * UnifyPayPlugin instance, with the looper idled before checking. The WeChat part builds a
 * response as WeChat would send it and launches WXPayEntryActivity with it, then checks the
 * plugin's WeChat listener.
 */
package com.pelmeto.internethospital_rn.rctexports.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.pelmeto.internethospital_rn.MainApplication;
import com.pelmeto.internethospital_rn.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UMSPosPayModuleTest {

    @Test
    public void payResultsAndWechatResponsesReachTheirListeners() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        UMSPosPayModule module = app.getReactNativeHost().getReactContext().getNativeModule(UMSPosPayModule.class);
        // The WeChat app id is registered first, before any payment or WeChat response is handled.
        module.registerWechat("wx-test-app");
        List<String> settled = new ArrayList<>();
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) {
                settled.add("resolve " + ((WritableMap) value).toHashMap());
            }

            @Override
            public void reject(String code, String message) {
                settled.add("reject " + code + " " + message);
            }
        };
        UnifyPayPlugin plugin = UnifyPayPlugin.getInstance(app);

        // With no result queued, the plugin settles this payment as unpaid, which the promise
        // turns into a reject carrying CODE_UNPAID and INFO_UNPAID.
        module.payWithChannel("01", "{\"order\":1}", promise);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01", plugin.getLastRequest().payChannel);
        // The queued result "0000" with "ok" makes the next payment resolve with {PAY_SUCCESS=ok}.
        plugin.setNextResultForTest("0000", "ok");
        module.payWithChannel("02", "{\"order\":2}", promise);
        shadowOf(Looper.getMainLooper()).idle();
        // The list shows the first order rejected and the second resolved, in call order.
        assertEquals(List.of("reject " + UnifyPayPlugin.CODE_UNPAID + " " + UnifyPayPlugin.INFO_UNPAID,
                "resolve {PAY_SUCCESS=ok}"), settled);

        // 微信小程序返回的结果，按微信发送的方式经 WXPayEntryActivity 交给支付插件
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"errCode\":\"0000\"}";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The token key marks the bundle in the form WeChat's message channel sends.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Intent fromWechat = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat).create();

        // The response read back from the listener must carry the same extMsg as the one sent.
        WXLaunchMiniProgram.Resp received = (WXLaunchMiniProgram.Resp) plugin.getWXListener().getResponses().get(0);
        assertEquals(resp.extMsg, received.extMsg);
    }
}
