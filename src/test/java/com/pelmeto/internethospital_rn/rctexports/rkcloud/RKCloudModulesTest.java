/*
 * Runs the React Native conference modules end to end against a ConferenceServer on the loopback
 * address that accepts the secret "s". setUp looks up the base and conference modules from the
 * application's React context and points base at the server. join then runs base init, conference
 * init and joinRoom in that order. member opens a raw socket as a second participant that sends
 * one JSON command per line. Results come back through P promises and the context's emitted-event
 * list, which waitFor polls while draining the main looper.
 */
package com.pelmeto.internethospital_rn.rctexports.rkcloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calvodor.conference.RKCloudConfUserObj;
import com.calvodor.conference.RKCloudConference;
import com.calvodor.conference.RKConfVideoQuality;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.pelmeto.internethospital_rn.MainActivity;
import com.pelmeto.internethospital_rn.MainApplication;

import conferenceserver.ConferenceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RKCloudModulesTest {
    /**
     * Loopback address as text, used for setRootHost, base init and each member socket.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private ConferenceServer server;
    private ReactApplicationContext ctx;
    private RKCloudBaseModule base;
    private RKCloudConferenceModule conf;
    /**
     * The conference singleton, read directly so that attendee states and private media fields
     * changed through the module can be checked.
     */
    private final RKCloudConference sdk = RKCloudConference.getInstance();

    /**
     * Keeps only the outcome, as {"resolve", value} or {"reject", code}; the reject message is
     * dropped, so tests compare codes only. result is volatile because waitFor reads it in a loop
     * while another thread may set it.
     */
    static class P implements Promise {
        volatile Object[] result;

        @Override
        public void resolve(Object value) {
            result = new Object[]{"resolve", value};
        }

        @Override
        public void reject(String code, String message) {
            result = new Object[]{"reject", code};
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new server per test, so rooms and members never carry over between tests.
        server = new ConferenceServer(0, "s");
        // The modules come from the app's own React host, so these are the instances the app
        // registers.
        ctx = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
        base = ctx.getNativeModule(RKCloudBaseModule.class);
        conf = ctx.getNativeModule(RKCloudConferenceModule.class);
        // Must run before any init, since both join and the init test expect base to reach this
        // server.
        base.setRootHost(HOST, server.getPort());
    }

    @After
    public void tearDown() {
        // Conference is torn down first, and the main looper is drained before base unInit, so
        // work that conference teardown posts runs before base goes away; the server stops last.
        conf.unInit();
        ShadowLooper.idleMainLooper();
        base.unInit();
        server.stop();
    }

    /**
     * Checks the condition before the deadline, so a condition that already holds returns at once.
     * Otherwise it drains the main looper and sleeps 10 ms per pass, and fails with "timed out"
     * after about 5000 ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Scans every event emitted so far, in order, and returns the payloads named name as plain
     * maps. A null payload stays as a null entry, so it still counts. The list only grows, so
     * callers compare counts taken before and after an action.
     */
    private List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object[] event : ctx.getEmittedEvents()) {
            if (event[0].equals(name)) {
                found.add(event[1] == null ? null : ((WritableMap) event[1]).toHashMap());
            }
        }
        return found;
    }

    private boolean hasState(String username, String state) {
        // Map equality needs exactly these two keys; "AMUTE", for example, is matched as
        // "CONF_MEMBER_STATE_AMUTE".
        return events("OnConfMemberStateChangeCallBack").contains(Map.of("username", username, "state", "CONF_MEMBER_STATE_" + state));
    }

    private boolean rendered(String username, int times) {
        // Exact count, so once a second render request arrives rendered(u, 1) turns false.
        return events("OnConfMemberRequireRenderCallBack").stream().filter(e -> e.get("username").equals(username)).count() == times;
    }

    /**
     * Base must resolve before conference init and joinRoom. The activity is built before joining
     * so its keep-screen-on flag can be checked afterwards.
     */
    private Activity join(String account) throws Exception {
        P init = new P();
        base.init(HOST, "s", init);
        waitFor(() -> init.result != null);
        conf.init();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Counted before joinRoom, so a rejoin in the same test waits for a new success event and
        // not an old one.
        int joined = events("OnConfJoinRoomSuccess").size();
        conf.joinRoom(account);
        waitFor(() -> events("OnConfJoinRoomSuccess").size() > joined);
        return activity;
    }

    // a second member: its own connection to the server; returns once the server has answered its join
    private Socket member(String account) throws Exception {
        Socket socket = new Socket(HOST, server.getPort());
        // Both commands go in one println, split by the embedded newline; the two readLine calls
        // then consume one reply per command without looking at it.
        send(socket, "{\"cmd\":\"auth\",\"secret\":\"s\"}\n{\"cmd\":\"join\",\"account\":\"" + account + "\"}");
        BufferedReader in = reader(socket);
        in.readLine();
        in.readLine();
        return socket;
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        // A reply that never comes throws after 5 s instead of hanging the test.
        socket.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    private static void send(Socket socket, String lines) throws Exception {
        // Autoflush together with println sends the text at once with a trailing newline, which
        // ends the last command.
        new PrintWriter(socket.getOutputStream(), true).println(lines);
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * A wrong secret rejects with the server's bad-secret code as a string. Two unInit and init
     * rounds then each resolve with null. No fatal event appears until the server stops, and then
     * one appears carrying the connection-lost code.
     */
    @Test
    public void baseInitResolvesRejectsAndReportsLostConnection() throws Exception {
        P bad = new P();
        base.init(HOST, "wrong", bad);
        waitFor(() -> bad.result != null);
        assertArrayEquals(new Object[]{"reject", String.valueOf(ConferenceServer.ERROR_BAD_SECRET)}, bad.result);
        for (int i = 0; i < 2; i++) {
            base.unInit();
            P ok = new P();
            base.init(HOST, "s", ok);
            waitFor(() -> ok.result != null);
            assertArrayEquals(new Object[]{"resolve", null}, ok.result);
        }
        assertTrue(events("OnRKCloudFatalException").isEmpty());
        server.stop();
        waitFor(() -> !events("OnRKCloudFatalException").isEmpty());
        assertEquals(Map.of("errorCode", RKCloud.ERROR_CONNECTION_LOST), events("OnRKCloudFatalException").get(0));
    }

    @Test
    public void sdkLogsGoToDatedFileAndCallbackAndOldLogsAreRemoved() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + ctx.getPackageName() + "/com.calvodor.conference.sdk/log");
        // mkdirs must succeed, so the log folder starts empty apart from the two files made below.
        assertTrue(dir.mkdirs());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        String today = format.format(day.getTime());
        // Going back 9 days and then 1 more gives two yyyy-MM-dd file names; only the 10-day-old
        // file should be deleted when logging starts.
        day.add(Calendar.DAY_OF_MONTH, -9);
        File kept = new File(dir, format.format(day.getTime()) + ".log");
        day.add(Calendar.DAY_OF_MONTH, -1);
        File old = new File(dir, format.format(day.getTime()) + ".log");
        assertTrue(kept.createNewFile() && old.createNewFile());
        List<String> heard = new ArrayList<>();
        RKCloudLog.setRKCloudLogCallBack((level, tag, msg) -> heard.add(level + " " + msg));
        RKCloudLogModule log = ctx.getNativeModule(RKCloudLogModule.class);
        try {
            log.init();
            log.setDebug(true);
            // A recognisable "log-host:7" line that must land both in today's file and in the
            // callback.
            base.setRootHost("log-host", 7);
            String written = new String(Files.readAllBytes(new File(dir, today + ".log").toPath()), "UTF-8");
            assertTrue(written, written.contains("log-host:7"));
            RKCloudLog.e("t", "boom", new Exception());
            // The setRootHost line is at index 0, so init and setDebug send nothing to the
            // callback; it arrives at INFO level.
            assertTrue(heard.toString(), heard.get(0).startsWith(Log.INFO + " ") && heard.get(0).contains("log-host:7"));
            assertTrue(heard.toString(), heard.get(1).startsWith(Log.ERROR + " ") && heard.get(1).endsWith("boom"));
            assertFalse(old.exists());
            assertTrue(kept.exists());
        } finally {
            // Logging state is static, so debug, the callback and the context are reset even when
            // an assertion fails.
            log.setDebug(false);
            RKCloudLog.setRKCloudLogCallBack(null);
            RKCloudLog.setContext(null);
        }
    }

    @Test
    public void twoMembersSeeEachOtherChangeAndLeave() throws Exception {
        // Both accounts belong to r3, so each can join it.
        server.addRoom("r3", 4, "a3", "b3");
        Activity activity = join("a3");
        // Joining sets the keep-screen-on flag on the current activity; leaving clears it below.
        assertTrue(keepsScreenOn(activity));
        Socket other = member("b3");
        // The second member shows up as a JOIN state and exactly one render request.
        waitFor(() -> hasState("b3", "JOIN") && rendered("b3", 1));
        send(other, "{\"cmd\":\"state\",\"state\":\"AMUTE\"}");
        waitFor(() -> hasState("b3", "AMUTE"));
        // After AMUTE the member's mic state in the attendee map reads 0.
        assertEquals(0, sdk.getCurrAttendees().get("b3").getMemberMicState());
        send(other, "{\"cmd\":\"state\",\"state\":\"UNAMUTE\"}");
        waitFor(() -> hasState("b3", "UNAMUTE"));
        // Closing the socket is enough for the server to report LEAVE for b3.
        other.close();
        waitFor(() -> hasState("b3", "LEAVE"));
        P left = new P();
        // Leaving while in a room resolves true and emits exactly one leave-success event.
        conf.leaveRoom(left);
        waitFor(() -> left.result != null && events("OnConfLeaveRoomSuccess").size() == 1);
        assertArrayEquals(new Object[]{"resolve", true}, left.result);
        assertFalse(keepsScreenOn(activity));
    }

    /**
     * Eviction and room closing each make the module emit leave-success by itself and clear the
     * screen flag. A later leaveRoom outside any room resolves false instead of failing.
     */
    @Test
    public void evictionAndRoomCloseMakeTheModuleLeave() throws Exception {
        server.addRoom("r7", 4, "a7");
        Activity activity = join("a7");
        server.evict("a7");
        waitFor(() -> hasState("a7", "EVICTED") && events("OnConfLeaveRoomSuccess").size() == 1);
        assertFalse(keepsScreenOn(activity));
        activity = join("a7");
        server.closeRoom("r7");
        waitFor(() -> hasState("a7", "CLOSE") && events("OnConfLeaveRoomSuccess").size() == 2);
        assertFalse(keepsScreenOn(activity));
        P again = new P();
        conf.leaveRoom(again);
        waitFor(() -> again.result != null);
        assertArrayEquals(new Object[]{"resolve", false}, again.result);
    }

    @Test
    public void withNoActivityAttachedTheRoomIsJoinedAndLeft() throws Exception {
        server.addRoom("r2", 4, "a2");
        join("a2");
        // With no current activity the module must still handle eviction, a rejoin,
        // setVideoDisplay and a leave.
        ctx.setCurrentActivity(null);
        server.evict("a2");
        waitFor(() -> hasState("a2", "EVICTED") && events("OnConfLeaveRoomSuccess").size() == 1);
        conf.joinRoom("a2");
        waitFor(() -> events("OnConfJoinRoomSuccess").size() == 2);
        conf.setVideoDisplay("a2");
        P left = new P();
        conf.leaveRoom(left);
        waitFor(() -> left.result != null && events("OnConfLeaveRoomSuccess").size() == 2);
        assertArrayEquals(new Object[]{"resolve", true}, left.result);
    }

    @Test
    public void joinReportsPresentMembersAndServerRefusals() throws Exception {
        // r8 is created with capacity 1 and b8 joins it first, so a8 is refused as full. "nobody"
        // is in no room and is refused as not a member.
        server.addRoom("r8", 1, "a8", "b8");
        server.addRoom("r9", 2, "a9", "b9");
        member("b8");
        member("b9");
        join("a9");
        // A member already present when a9 joins is reported as JOIN with one render request.
        waitFor(() -> hasState("b9", "JOIN") && rendered("b9", 1));
        conf.leaveRoom(new P());
        for (String account : new String[]{"a8", "nobody"}) {
            // Counted per account so each join waits for its own error event.
            int errors = events("OnConfErrorCallBack").size();
            conf.joinRoom(account);
            waitFor(() -> events("OnConfErrorCallBack").size() > errors);
        }
        assertEquals(List.of(Map.of("errorCode", ConferenceServer.ERROR_MEMBER_FULL), Map.of("errorCode", ConferenceServer.ERROR_NOT_MEMBER)),
                events("OnConfErrorCallBack"));
    }

    @Test
    public void otherMembersVideoAndNetStateAreKept() throws Exception {
        server.addRoom("r6", 2, "a6", "b6");
        join("a6");
        Socket other = member("b6");
        // Three state changes in one send. After the last one arrives, the earlier VMUTE is in the
        // list and there have been two render requests.
        send(other, "{\"cmd\":\"state\",\"state\":\"VMUTE\"}\n{\"cmd\":\"state\",\"state\":\"UNVMUTE\"}\n{\"cmd\":\"state\",\"state\":\"WEAKNET\"}");
        waitFor(() -> hasState("b6", "WEAKNET"));
        assertTrue(hasState("b6", "VMUTE") && rendered("b6", 2));
        RKCloudConfUserObj user = sdk.getCurrAttendees().get("b6");
        // Camera state 1 because UNVMUTE came after VMUTE; the net state left by WEAKNET is also
        // kept.
        assertEquals(1, user.getMemberCameraState());
        assertEquals(5, user.getMemberNetState());
    }

    /**
     * A display call for the view's native id replaces its renderer with a new one that keeps the
     * z-order flag. After the id is cleared, a display call leaves the renderer as it is.
     */
    @Test
    public void videoViewGetsTheMembersRenderer() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactVideoManager manager = (ReactVideoManager) ctx.getViewManager("RCTVideoView");
        ReactVideoViewGroup view = manager.createViewInstance(new ThemedReactContext(ctx, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        manager.setZOrderOnTop(view, true);
        manager.setNativeId(view, "b4");
        ShadowLooper.idleMainLooper();
        SurfaceViewRenderer first = view.getVideoView(view);
        // setZOrderOnTop(true) before any display call gives the first renderer sublayer -1.
        assertEquals(-1, (int) ReflectionHelpers.getField(first, "mRequestedSubLayer"));
        conf.setVideoDisplay("b4");
        ShadowLooper.idleMainLooper();
        // The old renderer is replaced rather than joined, so one child remains.
        assertEquals(1, view.getChildCount());
        SurfaceViewRenderer renderer = view.getVideoView(view);
        assertNotSame(first, renderer);
        // the module sets on-top and then media-overlay with the flag: the sublayer ends -1 for true, -2 for false
        assertEquals(-1, (int) ReflectionHelpers.getField(renderer, "mRequestedSubLayer"));
        manager.setZOrderOnTop(view, false);
        assertEquals(-2, (int) ReflectionHelpers.getField(renderer, "mRequestedSubLayer"));
        manager.setNativeId(view, null);
        conf.setVideoDisplay("b4");
        ShadowLooper.idleMainLooper();
        assertSame(renderer, view.getVideoView(view));
    }

    @Test
    public void mediaControlsChangeOwnStateAndTellTheRoom() throws Exception {
        // b5 joins first, so its socket receives every state a5 sends afterwards.
        server.addRoom("r5", 2, "a5", "b5");
        BufferedReader room = reader(member("b5"));
        join("a5");
        // Each step holds a call, the expected mic and camera digits, and the state the room
        // receives; "mute true AUDIO", for example, expects "01" and AMUTE.
        String[][] steps = {{"mute true AUDIO", "0", "1", "AMUTE"}, {"mute false ALL", "1", "1", "UNAMUTE"},
                {"mute true VIDEO", "1", "0", "VMUTE"}, {"switchMediaTo VIDEO", "1", "1", "UNVMUTE"},
                {"stopCamera", "1", "0", "VMUTE"}, {"startCamera", "1", "1", "UNVMUTE"}, {"switchMediaTo AUDIO", "1", "0", "VMUTE"}};
        // The first line b5 reads is a5's join.
        assertTrue(room.readLine().contains("JOIN"));
        for (String[] step : steps) {
            // Three call shapes: mute with a flag and a media kind, a one-argument switchMediaTo,
            // and otherwise a no-argument method called by reflection, such as stopCamera.
            String[] call = step[0].split(" ");
            if (call[0].equals("mute")) {
                conf.mute(Boolean.parseBoolean(call[1]), call[2]);
            } else if (call.length == 2) {
                conf.switchMediaTo(call[1]);
            } else {
                conf.getClass().getMethod(call[0]).invoke(conf);
            }
            ShadowLooper.idleMainLooper();
            RKCloudConfUserObj self = sdk.getCurrAttendees().get("a5");
            // Digits are joined as text, so mic 1 and camera 0 compare as "10".
            assertEquals(step[0], step[1] + step[2], "" + self.getMemberMicState() + self.getMemberCameraState());
            assertTrue(step[0], room.readLine().contains("\"state\":\"" + step[3] + "\""));
        }
        CameraManager cameras = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        // Two cameras are registered so that index 1 exists for selectVideoCapture.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        conf.selectVideoCapture(1);
        conf.setVideoQuality(2);
        conf.setVideoRenderMode(3);
        ShadowLooper.idleMainLooper();
        // Index 1 is stored as camera id "1", quality 2 becomes HIGH and render mode 3 is kept;
        // switchVideoQuality(0) below gives LOW.
        assertEquals("1", field("videoCapture"));
        assertEquals(RKConfVideoQuality.CONF_VIDEO_QUALITY_HIGH, field("videoQuality"));
        assertEquals(3, field("renderMode"));
        conf.switchVideoQuality(0);
        ShadowLooper.idleMainLooper();
        assertEquals(RKConfVideoQuality.CONF_VIDEO_QUALITY_LOW, field("videoQuality"));
    }

    private Object field(String name) throws Exception {
        // Reads a private field of the singleton by reflection, since it has no getter.
        java.lang.reflect.Field field = sdk.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sdk);
    }

    @Test
    public void changeAudioOutputFollowsRequestAndHeadset() {
        // Output 1 turns the speaker on and 0 turns it off, but with a wired headset 1 leaves it
        // off.
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        conf.changeAudioOutput(1);
        assertTrue(audio.isSpeakerphoneOn());
        conf.changeAudioOutput(0);
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(true);
        conf.changeAudioOutput(1);
        assertFalse(audio.isSpeakerphoneOn());
    }
}
