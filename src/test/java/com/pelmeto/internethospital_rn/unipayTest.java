/*
 * Checks the unipay module's initSDK and payWX path under Robolectric. initSDK answers {ret:0}.
 * payWX hands the payData string on to the activity's UnifyPayPlugin with channel "01". The
 * plugin's unpaid code and info then come back through the same callback, after the initSDK
 * answer.
 */
package com.pelmeto.internethospital_rn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class unipayTest {

    @Test
    public void initThenWeChatPayAnswersUnpaid() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        unipay module = new unipay();
        // Set by hand to tie the module to the activity whose plugin is read back below.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        List<Object> answers = new ArrayList<>();
        // Both invoke and invokeAndKeepAlive record into answers, so either style of reply is seen
        // in order.
        JSCallback callback = new JSCallback() {
            @Override public void invoke(Object data) { answers.add(data); }
            @Override public void invokeAndKeepAlive(Object data) { answers.add(data); }
        };

        module.initSDK(JSON.parseObject("{}"), callback);
        // payData is a JSON string nested inside JSON, and it must reach the plugin unparsed.
        module.payWX(JSON.parseObject("{payData:'{\"orderId\":\"A1\"}'}"), callback);
        // Draining the main looper lets posted payment work and its answer run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        UnifyPayRequest sent = UnifyPayPlugin.getInstance(activity).getLastRequest();
        assertEquals(Arrays.asList("01", "{\"orderId\":\"A1\"}"), Arrays.asList(sent.payChannel, sent.payData));
        assertEquals(Arrays.asList(JSON.parseObject("{ret:0}"), JSON.parseObject(
                "{code:'" + UnifyPayPlugin.CODE_UNPAID + "',resultInfo:'" + UnifyPayPlugin.INFO_UNPAID + "'}")), answers);
    }
}
