/*
 * Drives each triage-page bridge handler as the page would. A test posts a {handlerName, data,
 * callbackId} message into the web view's "NativeBridge" interface, idles the main looper, and
 * reads the reply from the last JavaScript native evaluated. Every test first starts a
 * TriageServer through XFXYTest.startServer and then opens WebActivity, so the page URL points at
 * that server's port. Native-initiated messages are read the same way through sent().
 */
package com.iflytek.core_lib;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.core_lib.Bridge.BridgeWebView;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import triage.TriageServer;

/** The triage page's bridge handlers, driven as the page would through WebActivity's web view. */
@RunWith(RobolectricTestRunner.class)
public class RegisterMethodTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TriageServer server;
    private WebActivity activity;
    private BridgeWebView web;

    @Before
    public void setUp() throws Exception {
        // The server has to be running and configured before the page opens, because the loaded
        // URL is built from its port.
        server = XFXYTest.startServer();
        activity = openPage();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WebActivity openPage() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("data", "{\"secKey\":\"k1\"}");
        WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The bridge web view is taken as the first child of the content frame, which is where
        // WebActivity places it.
        web = (BridgeWebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return a;
    }

    // the page posts {handlerName, data, callbackId}; returns what native sent back to the page
    private JSONObject page(String handler, String data) {
        JSONObject m = new JSONObject();
        m.put("handlerName", handler);
        m.put("data", data);
        // The callbackId is derived from the handler name, so a reply's responseId shows which
        // call it answers, for example "cb_getUUid".
        m.put("callbackId", "cb_" + handler);
        ((BridgeWebView.JsInterface) shadowOf(web).getJavascriptInterface("NativeBridge")).postMessage(m.toJSONString());
        // Bridge work posted to the main looper runs only when the looper is idled, so the reply
        // exists only after this call.
        shadowOf(Looper.getMainLooper()).idle();
        return sent();
    }

    // the last message native sent to the page through JSBridge._handleMessageFromNative("...")
    private JSONObject sent() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        // The 7 skips the characters of "Native(", leaving the quoted JavaScript string literal up
        // to the last parenthesis. JSONTokener unquotes it, so the text "{\"a\":1}" in quotes
        // becomes the string {"a":1}, which fastjson then parses.
        String arg = js.substring(js.indexOf("Native(") + 7, js.lastIndexOf(')'));
        try {
            return JSON.parseObject((String) new JSONTokener(arg).nextValue());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String content(JSONObject response) {
        // responseData is itself a JSON string, so it is parsed a second time to reach its
        // "content" field.
        return JSON.parseObject(response.getString("responseData")).getString("content");
    }

    @Test
    public void pageChoicesReachTheUniCallbackAndCloseViewFinishes() {
        assertEquals("{\"secKey\":\"k1\"}", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("data"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://localhost:" + server.getPort() + "/triage"));
        List<Object> got = new ArrayList<>();
        // The callback is registered from a separate module instance. The page's jumpToDept and
        // jumpToDoc choices still reach it through invokeAndKeepAlive, each as {"code": the raw
        // data string}, and invoke is never called.
        new DYDZUniModule().initWithSecKey(new JSONObject(), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                got.add("invoke");
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                got.add(data);
            }
        });
        page("jumpToDept", "{\"deptCode\":\"hxnk001\"}");
        page("jumpToDoc", "{\"docId\":\"ys0001\"}");
        assertEquals("[{\"code\":\"{\\\"deptCode\\\":\\\"hxnk001\\\"}\"}, {\"code\":\"{\\\"docId\\\":\\\"ys0001\\\"}\"}]", got.toString());
        assertTrue(app.getSharedPreferences("tag", 0).getLong("time", 0) > 0);
        page("closeView", "");
        assertTrue(activity.isFinishing());

        WebActivity second = openPage();
        // closePage on a fresh module with null arguments still finishes the open page, so the
        // page is reached without going through this module instance.
        new DYDZUniModule().closePage(null, null);
        assertTrue(second.isFinishing());
    }

    @Test
    public void voiceAsksForTheMicThenSendsVolumeAndTheWholeTextOnce() {
        page("openVoice", "");
        // Without RECORD_AUDIO, openVoice only asks for it under request code 101, and the
        // recognizer does not start until a later call finds it granted.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertEquals("", content(page("openVoice", "")));
        SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
        assertTrue(recognizer.isListening());
        RecognizerListener service = recognizer.getListener();
        service.onVolumeChanged(7, new byte[0]);
        assertEquals(7, JSON.parseObject(sent().getString("data")).getIntValue("volume"));
        // Only the first candidate of each "cw" list is kept, so this partial result adds "头" and
        // "疼". The final "三天" then completes the text "头疼三天", sent once under onIatResult with
        // last true.
        service.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"头\"},{\"w\":\"投\"}]},{\"cw\":[{\"w\":\"疼\"}]}]}"), false);
        assertEquals("onVolumeResult", sent().getString("handlerName"));
        service.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"三天\"}]}]}"), true);
        assertEquals("onIatResult", sent().getString("handlerName"));
        assertEquals("{\"content\":\"头疼三天\",\"last\":true,\"volume\":0}", sent().getString("data"));
        page("stopVoice", "");
        assertFalse(recognizer.isListening());
    }

    @Test
    public void aFailedVoiceSessionEndsWithAnEmptyLastResult() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        page("openVoice", "");
        // An error ends the session the same way a final result does, so the page always receives
        // a closing onIatResult.
        SpeechRecognizer.getRecognizer().getListener().onError(new SpeechError()); // e.g. no speech
        assertEquals("onIatResult", sent().getString("handlerName"));
        assertEquals("{\"content\":\"\",\"last\":true,\"volume\":0}", sent().getString("data"));
    }

    @Test
    public void cloudTtsSpeaksTheTextAndStops() {
        page("startCloudTTS", "请到三楼呼吸内科");
        SpeechSynthesizer tts = SpeechSynthesizer.getSynthesizer();
        assertEquals("请到三楼呼吸内科", tts.getSpeakingText());
        assertTrue(tts.isSpeaking());
        page("stopCloudTTS", "");
        assertFalse(tts.isSpeaking());
    }

    @Test
    public void callUpDialsAndGetUUidAnswers() {
        page("callUp", "12320");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12320", dial.getDataString());
        JSONObject answer = page("getUUid", "");
        assertEquals("cb_getUUid", answer.getString("responseId"));
        // The getUUid answer echoes the callbackId and carries last and volume fields but no
        // content.
        assertEquals("{\"last\":false,\"volume\":0}", answer.getString("responseData"));
    }

    @Test
    public void openLocationOffersTheMapsAndGetLocationAnswersTheNewest() {
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        // Only the Baidu package is installed, so the Baidu choice launches its app while the
        // Gaode choice can only show the not-installed toast.
        shadowOf(app.getPackageManager()).installPackage(baidu);
        String place = "{\"latitude\":\"31.82\",\"longitude\":\"117.22\",\"name\":\"门诊楼\"}";
        page("openLocation", place);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_bd).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", map.getPackage());
        // The map intent's location parameter is "latitude,longitude" taken from the page's place.
        assertEquals("31.82,117.22", map.getData().getQueryParameter("location"));
        assertFalse(dialog.isShowing());
        page("openLocation", place);
        dialog.findViewById(R.id.rl_gd).performClick();
        assertEquals("未安装高德地图", ShadowToast.getTextOfLatestToast());
        page("openLocation", place);
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());

        // Without the location permission, getLocation answers an empty object instead of failing.
        assertEquals("{}", content(page("getLocation", "")));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 31.82, 1000));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 31.5, 2000));
        // Both providers report a last location, and the one with the later time wins: network at
        // 2000 beats GPS at 1000, giving latitude 31.5. Latitude and longitude come back as
        // strings.
        assertEquals("{\"latitude\":\"31.5\",\"longitude\":\"117.22\"}", content(page("getLocation", "")));
    }

    private static Location location(String provider, double latitude, long time) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        // The longitude is fixed, so only latitude and time tell the two providers' locations
        // apart.
        l.setLongitude(117.22);
        l.setTime(time);
        return l;
    }

    private String waitForAnswer(String images) throws InterruptedException {
        String before = shadowOf(web).getLastEvaluatedJavascript();
        page("saveImage", images);
        // The answer arrives from another thread, so this polls for at most 500 rounds of 10 ms.
        // The != comparison is by reference, so any newly evaluated script ends the wait even if
        // its text is identical.
        for (int i = 0; i < 500 && before == shadowOf(web).getLastEvaluatedJavascript(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return content(sent());
    }

    @Test
    public void saveImageSavesEachToTheGalleryOrAnswersFailure() throws Exception {
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        assertEquals("保存成功", waitForAnswer(JSON.toJSONString(new String[]{png, png})));
        // Each decoded image becomes one insert into the content resolver, so two images give two
        // inserts.
        assertEquals(2, shadowOf(app.getContentResolver()).getInsertStatements().size());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as the platform: garbage decodes to null
        assertEquals("保存失败", waitForAnswer(JSON.toJSONString(new String[]{"data:image/png;base64,AAAA"})));
    }

    @Test
    public void nativeCallReachesThePageAndItsAnswerComesBack() {
        List<String> got = new ArrayList<>();
        web.callHandler("onIatResult", "x", got::add);
        // A native callHandler goes to the page with a fresh callbackId. The page's reply with
        // that id as responseId is routed to the handler's callback, which here collects "ok".
        String id = sent().getString("callbackId");
        ((BridgeWebView.JsInterface) shadowOf(web).getJavascriptInterface("NativeBridge"))
                .postMessage("{\"responseId\":\"" + id + "\",\"responseData\":\"ok\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", got.toString());
    }
}
