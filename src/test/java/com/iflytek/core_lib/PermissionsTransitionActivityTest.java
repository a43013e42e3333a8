/*
 * Robolectric tests for the permission gate that DYDZUniModule.initWithSecKey starts before the
 * web page. openGate drives the module from a host activity, checks that the started intent
 * targets PermissionsTransitionActivity, and builds that activity from the intent. The tests then
 * play the permission results back by hand. Each test reads started intents through started(),
 * which consumes the shadow's queue as it searches.
 */
package com.iflytek.core_lib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTransitionActivityTest {
    /**
     * The order matters: the gate's first request is compared to this array element by element,
     * and the grant results at the denial step line up by index, so the fifth result belongs to
     * CAMERA.
     */
    private static final String[] PERMS = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO, INTERNET, CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();

    // initWithSecKey from a uni-app page whose context is an activity opens the gate with the options
    private PermissionsTransitionActivity openGate() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DYDZUniModule module = new DYDZUniModule();
        // Giving the module an instance built on the host makes the gate's launch land in the
        // host's shadow, where getNextStartedActivity finds it.
        module.mUniSDKInstance = new AbsSDKInstance(host);
        JSONObject options = new JSONObject();
        options.put("secKey", "k1");
        module.initWithSecKey(options, null);
        Intent gate = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionsTransitionActivity.class.getName(), gate.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionsTransitionActivity.class, gate).setup().get();
    }

    // the next started activity that is `what` (an action or a class), passing over the others
    private static ShadowActivity.IntentForResult started(Activity a, String what) {
        // Each call takes an intent off the shadow's queue, so skipped intents are gone for later
        // searches. When the queue is empty the loop ends and null is returned. A match is either
        // the intent's action or its component's class name.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (what.equals(r.intent.getAction())
                    || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName())) {
                return r;
            }
        }
        return null;
    }

    private static void assertOpensPage(Activity gate) {
        // The page receives the module's options serialised back to JSON as the "data" extra.
        assertEquals("{\"secKey\":\"k1\"}", started(gate, WebActivity.class.getName()).intent.getStringExtra("data"));
    }

    @Test
    public void grantedPermissionsOpenThePageAtOnce() {
        // Granting before the gate is built means it finds nothing missing on creation and opens
        // the page without asking.
        shadowOf(app).grantPermissions(PERMS);
        PermissionsTransitionActivity gate = openGate();
        assertOpensPage(gate);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void denialAsksAgainForTheDeniedThenPermanentDenialGoesToSettings() {
        PermissionsTransitionActivity gate = openGate();
        assertArrayEquals(PERMS, shadowOf(gate).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO, INTERNET);
        // With a rationale still to show, the CAMERA denial counts as refusable again, so the gate
        // asks once more for CAMERA alone under request code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only CAMERA is
        // refused here.
        gate.onRequestPermissionsResult(0, PERMS, new int[]{0, 0, 0, 0, -1});
        ShadowActivity.PermissionsRequest again = shadowOf(gate).getLastRequestedPermission();
        assertEquals(1, again.requestCode);
        assertArrayEquals(new String[]{CAMERA}, again.requestedPermissions);
        assertNull(started(gate, WebActivity.class.getName())); // part granted: no page yet

        // With no rationale left, the second refusal is treated as permanent, and the gate sends
        // the user to the app's details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        gate.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{-1});
        ShadowActivity.IntentForResult settings = started(gate, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals(16061, settings.requestCode);

        shadowOf(app).grantPermissions(CAMERA);
        // Returning from settings with CAMERA now granted makes the gate check again and open the
        // page.
        shadowOf(gate).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertOpensPage(gate);
    }
}
