/*
 * Plays the host side of uni-app native plug-ins with one WXSDKInstance shared by every plugin.
 * The config's groups are walked in order: the hooks class runs first, then each plugin is built
 * as a component or a module and bound to that instance. The calls listed for each plugin are made
 * by reflection, with a printing callback added when the method wants one. The main looper is
 * idled after every call so posted work runs in between. At the end, the activities the plug-ins
 * started and the events fired on the instance are printed.
 */
package uniplugins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the uni-app host's part for the native plug-ins, and no more: reads dcloud_uniplugins.json,
 * calls each hooks class's onCreate with the application, creates each module and component on an
 * instance whose context is an activity, calls each as a page would, and prints what
 * comes back. Run: mvn -q test -Dtest=UniPluginsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UniPluginsExample {
    /** The example page: the props it gives each component, and the calls it makes on each plug-in. */
    private static final Map<String, JSONObject> PROPS = new HashMap<>();
    /**
     * Keyed by plugin name; each inner array is one call, the method name first and its arguments
     * after it. Every plugin named in the config needs an entry here, because the call loop
     * iterates CALLS.get(name) directly.
     */
    private static final Map<String, Object[][]> CALLS = new HashMap<>();

    static {
        // Keys are matched against the names in each component's @WXComponentProp setters by
        // setProps.
        PROPS.put("tx-agora-view", JSON.parseObject("{\"channelId\":\"clinic-room\",\"uid\":1002}"));
        PROPS.put("agora-screen-view", JSON.parseObject("{\"channelId\":\"screen-room\",\"uid\":1003}"));
        CALLS.put("DYDZ-UniModule", new Object[][]{{"initWithSecKey", JSON.parseObject("{\"secKey\":\"demo-key\",\"hosId\":\"ay001\"}")}});
        // No callback is listed: invoke adds one when the matched method ends in a JS callback, so
        // this four-argument call can match a four- or a five-parameter joinChannel.
        CALLS.put("TX-AgoraEngineKit", new Object[][]{{"joinChannel", "token-1", "clinic-room", "patient", 1001}});
        // A call with no arguments, matching a method with no parameters or with only a callback.
        CALLS.put("tx-agora-view", new Object[][]{{"joinChannel"}});
        CALLS.put("agora-screen-view", new Object[][]{{"joinChannel", JSON.parseObject("{\"audio\":1,\"video\":0}")}});
        CALLS.put("unipay", new Object[][]{{"initSDK", new JSONObject()},
                {"payWX", JSON.parseObject("{\"payData\":\"order-20261217001\"}")}});
    }

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // 用户已允许页面使用麦克风和相机
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The activity's shadow also records the activities the plug-ins start, which are drained
        // after all calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);

        JSONObject config;
        // The asset is read whole as UTF-8; its nativePlugins array holds groups, each with an
        // optional hooksClass and a plugins array of name, class and type entries.
        try (InputStream in = application.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object entry : config.getJSONArray("nativePlugins")) {
            JSONObject group = (JSONObject) entry;
            // A group's hooks run before any of that group's plugins are created.
            if (group.containsKey("hooksClass")) {
                ((UniAppHookProxy) Class.forName(group.getString("hooksClass")).newInstance()).onCreate(application);
                System.out.println("hooks " + group.getString("hooksClass") + ".onCreate done");
            }
            for (Object item : group.getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                String name = plugin.getString("name");
                Class<?> type = Class.forName(plugin.getString("class"));
                Object target;
                // Any type other than component is handled as a module.
                if ("component".equals(plugin.getString("type"))) {
                    // Components use the (instance, parent, data) constructor with no parent; the
                    // ref is the plugin name plus -1, e.g. tx-agora-view-1.
                    WXComponent<?> component = (WXComponent<?>) type.getConstructor(WXSDKInstance.class,
                            WXVContainer.class, BasicComponentData.class)
                            .newInstance(instance, null, new BasicComponentData(name + "-1", name));
                    // createView runs before setProps, so the props are applied to a component
                    // that already has its view.
                    component.createView();
                    setProps(component, PROPS.get(name));
                    target = component;
                } else {
                    target = type.newInstance();
                    // Modules get the instance through a field rather than a constructor:
                    // mUniSDKInstance on a UniModule, otherwise mWXSDKInstance on a Weex
                    // DestroyableModule; a class that is neither fails the cast.
                    if (target instanceof UniModule) {
                        ((UniModule) target).mUniSDKInstance = instance;
                    } else {
                        ((WXSDKEngine.DestroyableModule) target).mWXSDKInstance = instance;
                    }
                }
                for (Object[] call : CALLS.get(name)) {
                    invoke(name, target, call);
                }
            }
        }
        Intent started;
        // Drains the shadow's queue of started intents in order, printing each target class and
        // its data extra when there is one.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started " + started.getComponent().getClassName()
                    + (started.hasExtra("data") ? " data=" + started.getStringExtra("data") : ""));
        }
        for (Object[] event : instance.getFiredEvents()) {
            System.out.println("event " + event[0] + " " + event[1] + " " + event[2]);
        }
    }

    private static void setProps(WXComponent<?> component, JSONObject props) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop != null && props.containsKey(prop.name())) {
                method.invoke(component, props.getObject(prop.name(), method.getParameterTypes()[0]));
            }
        }
    }

    /**
     * Picks the first public method that has the call's name and whose parameter count equals the
     * given arguments, plus one when its last parameter is a callback. Example: {joinChannel,
     * token, room, name, 1001} has four arguments, so it matches a four-parameter joinChannel or a
     * five-parameter one ending in a callback. getMethods returns no fixed order, so when both
     * overloads exist either one may be taken.
     */
    private static void invoke(String name, Object target, Object[] call) throws Exception {
        Object[] args = new Object[call.length - 1];
        System.arraycopy(call, 1, args, 0, args.length);
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(call[0]) || method.getParameterCount() != args.length + (needsCallback(method) ? 1 : 0)) {
                continue;
            }
            Object[] full = args;
            if (needsCallback(method)) {
                full = new Object[args.length + 1];
                System.arraycopy(args, 0, full, 0, args.length);
                full[args.length] = callback(name);
            }
            Object result = method.invoke(target, full);
            // Idling runs whatever the call posted to the main looper, so callback output is
            // printed before the return value.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(name + "." + call[0] + " returned " + result);
            return;
        }
        // Reached when no method matched on both name and count.
        throw new NoSuchMethodException(name + "." + call[0]);
    }

    /**
     * Only the last parameter is checked, so a callback type in any other position counts as an
     * ordinary argument.
     */
    private static boolean needsCallback(Method method) {
        Class<?>[] types = method.getParameterTypes();
        return types.length > 0 && (types[types.length - 1] == JSCallback.class || types[types.length - 1] == UniJSCallback.class);
    }

    private static Object callback(String name) {
        // A single local class implements both callback interfaces, so the same object fits either
        // parameter type; a keep-alive call prints the same way as a one-off call.
        class Printer implements JSCallback, UniJSCallback {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " callback " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        }
        return new Printer();
    }
}
