/*
 * Tests XFXY.onRegistered against a local TriageServer. startServer is shared with
 * RegisterMethodTest: it starts the server on a free port, writes its URL into the app's
 * "triageServer" metadata, and then runs the app proxy's onCreate. Each register call polls the
 * main looper until the callback has answered.
 */
package com.iflytek.core_lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.iflytek.core_lib.util.IHttpCallBack;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import triage.TriageServer;

@RunWith(RobolectricTestRunner.class)
public class XFXYTest {
    private TriageServer server;
    private final List<String> answers = new ArrayList<>();

    // the setting points at a server stand-in on a free port; the host's app hook initialises XFXY
    static TriageServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one chosen.
        TriageServer server = TriageServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .metaData.putString("triageServer", "http://localhost:" + server.getPort() + "/");
        // The metadata is written before onCreate runs, so initialisation sees the local server's
        // URL.
        new DYDZUniModule_AppProxy().onCreate(app);
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String register(String json) throws InterruptedException {
        // Clearing first means get(0) is always this call's answer and never an earlier one's.
        answers.clear();
        XFXY.getInstance().onRegistered(json, new IHttpCallBack() {
            @Override
            public void onSuccess(ResponseBean result) {
                answers.add("success " + result.getCode() + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFailure(ResponseBean result) {
                answers.add("failure " + result.getCode() + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // The callback comes back through the main looper, so the loop idles it every 10 ms for at
        // most 500 rounds. If nothing arrives, get(0) throws.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.get(0);
    }

    @Test
    public void registrationReachesTheServerAndFailsWhenRefusedOrDown() throws Exception {
        assertEquals("success 0 main=true", register("{\"registerNo\":\"0001\",\"docName\":\"张医生\"}"));
        assertEquals("张医生", server.getRegistrations().get(0).getString("docName"));
        // Without a registerNo the server refuses with 400, and the failure code passes through
        // unchanged.
        assertEquals("failure 400 main=true", register("{\"docName\":\"张医生\"}"));
        server.stop();
        // With the server stopped there is no HTTP code to report, and the failure callback gets
        // -1, still on the main thread.
        assertEquals("failure -1 main=true", register("{\"registerNo\":\"0002\"}"));
    }
}
