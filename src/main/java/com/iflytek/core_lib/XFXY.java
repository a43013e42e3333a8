/*
 * Singleton plugin entry point, and initSDK must run before the other methods. initSDK stores the
 * Application and reads the triage server base address from manifest meta-data. getTriagePageUrl
 * and onRegistered both build their URLs by appending one path segment to that address.
 * initJsBridge only constructs a RegisterMethod for the given WebView. onRegistered posts JSON on
 * a new thread and hands the resulting ResponseBean back on the main thread through IHttpCallBack.
 */
package com.iflytek.core_lib;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.iflytek.core_lib.Bridge.BridgeWebView;
import com.iflytek.core_lib.util.IHttpCallBack;
import com.iflytek.core_lib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 插件入口：保存 Application 和分诊服务地址（清单 meta-data "triageServer"），
 * 为 WebView 建立 JS 桥，向分诊服务登记挂号信息。
 */
public class XFXY {
    private static final String TAG = "XFXY";
    /** 清单中分诊服务地址的 meta-data 名称 */
    private static final String META_TRIAGE_SERVER = "triageServer";

    /**
     * Created lazily in the synchronized getInstance, so concurrent first calls still share one
     * object.
     */
    private static XFXY instance;

    private Application mApplication;
    /**
     * Base server address; null until initSDK runs, and still null if the meta-data block is
     * absent or the package lookup fails.
     */
    private String mServerUrl;

    public static synchronized XFXY getInstance() {
        if (instance == null) {
            instance = new XFXY();
        }
        return instance;
    }

    /**
     * A package lookup failure is only logged, so no exception reaches the caller and mServerUrl
     * keeps its old value.
     */
    public void initSDK(Application application) {
        mApplication = application;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            mServerUrl = info.metaData == null ? null : info.metaData.getString(META_TRIAGE_SERVER);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "no application info: " + e.getMessage());
        }
    }

    /**
     * The new RegisterMethod is not stored by this class.
     */
    public void initJsBridge(BridgeWebView webView, Context context, RegisterMethod.ResultListener listener) {
        new RegisterMethod(webView, context, listener);
    }

    /**
     * 分诊页地址：服务地址下的 triage，带上 uni-app 传入的参数 data。
     */
    public String getTriagePageUrl(String data) {
        // String.valueOf turns a null address into the text "null" instead of throwing; appendPath
        // adds triage as one encoded segment, so a base ending in /api gives /api/triage.
        Uri.Builder builder = Uri.parse(String.valueOf(mServerUrl)).buildUpon().appendPath("triage");
        if (data != null) {
            // appendQueryParameter percent-encodes the value, so JSON text in data stays one
            // parameter.
            builder.appendQueryParameter("data", data);
        }
        return builder.build().toString();
    }

    /**
     * 在子线程向分诊服务 POST 挂号信息（json），在主线程回调：
     * 服务应答 code 为 0 时 onSuccess，服务拒绝或网络出错时 onFailure。
     */
    public void onRegistered(final String json, final IHttpCallBack callBack) {
        // Bound to the main looper, not the caller's thread, so callbacks always run on the UI
        // thread whichever thread called onRegistered.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseBean bean;
                // Stays false on every path except an HTTP 200 whose parsed code is 0.
                boolean success = false;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(Uri.parse(String.valueOf(mServerUrl)).buildUpon().appendPath("register").build().toString());
                    conn = (HttpURLConnection) url.openConnection();
                    // Ten-second connect and read limits; a timeout throws into the catch and
                    // becomes code -1.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    OutputStream os = conn.getOutputStream();
                    // A null json throws NullPointerException here, which the catch turns into a
                    // failure with code -1.
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                    os.close();
                    int status = conn.getResponseCode();
                    // getInputStream throws for status 400 and above, so those bodies come from
                    // the error stream, which may be null; read then returns an empty string.
                    String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    // Gson returns null for empty text and throws for non-JSON text, and that
                    // exception lands in the catch.
                    bean = new Gson().fromJson(body, ResponseBean.class);
                    if (bean == null) {
                        // Falls back to the HTTP status and raw body so the callback never gets a
                        // null bean; for example, status 502 with an empty body gives code 502 and
                        // an empty msg.
                        bean = new ResponseBean(status, body);
                    }
                    // Both checks are needed: a 200 with code 3 is a refusal by the service, and a
                    // non-200 status fails even when its body says code 0.
                    success = status == HttpURLConnection.HTTP_OK && bean.getCode() == 0;
                } catch (Exception e) {
                    LogUtil.e(TAG, "register failed: " + e);
                    // String.valueOf keeps msg non-null when the exception has no message.
                    bean = new ResponseBean(-1, String.valueOf(e.getMessage()));
                } finally {
                    // Runs on success and on every exception path, releasing the connection either
                    // way.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Copied into final locals because the anonymous Runnable below can capture only
                // final or effectively final variables.
                final ResponseBean result = bean;
                final boolean ok = success;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callBack.onSuccess(result);
                        } else {
                            callBack.onFailure(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks and decodes it as UTF-8; a null stream
     * yields an empty string.
     */
    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
