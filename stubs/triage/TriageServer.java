// Stand-in for the triage service that the triage plug-in (com.iflytek.core_lib) talks to (the
// service cannot be had here). It serves the triage page, a plain HTML page that speaks to
// BridgeWebView's JS bridge, at GET /triage, and takes registrations at POST /register: a JSON object
// with a non-empty "registerNo" is kept and answered {"code":0}; anything else is refused with
// HTTP 400 and {"code":400}. Start: mvn -q compile exec:java -Dexec.mainClass=triage.TriageServer
// -Dexec.args="<port>"
package triage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a small HTTP server bound only to the loopback address, so only this machine can reach it;
 * the constructor maps /triage to page and /register to register, and start must run before any
 * request is served. Each accepted registration is appended to a synchronized in-memory list that
 * lasts only as long as the process, and getRegistrations returns a copy, so callers cannot change
 * the stored list. register parses the body with fastjson and refuses anything but an object with
 * a non-empty registerNo; answer sends UTF-8 bytes with their exact length and closes the body
 * stream. With port 0, getPort reports the port the system chose.
 */
public class TriageServer {
    private final HttpServer mServer;
    private final List<JSONObject> mRegistrations = Collections.synchronizedList(new ArrayList<>());

    private TriageServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/triage", this::page);
        mServer.createContext("/register", this::register);
    }

    /** Starts on the loopback address; port 0 takes a free port. */
    public static TriageServer start(int port) throws IOException {
        TriageServer server = new TriageServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The registrations taken, in order. */
    public List<JSONObject> getRegistrations() {
        return new ArrayList<>(mRegistrations);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void page(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "GET only");
            return;
        }
        answer(exchange, 200, "text/html", PAGE);
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "application/json", "{\"code\":405,\"msg\":\"POST only\"}");
            return;
        }
        JSONObject registration = null;
        try {
            Object body = JSON.parse(read(exchange.getRequestBody()));
            if (body instanceof JSONObject) {
                registration = (JSONObject) body;
            }
        } catch (Exception e) {
            // not JSON: refused below
        }
        if (registration == null || registration.getString("registerNo") == null
                || registration.getString("registerNo").isEmpty()) {
            answer(exchange, 400, "application/json", "{\"code\":400,\"msg\":\"缺少挂号单号\"}");
            return;
        }
        mRegistrations.add(registration);
        JSONObject ok = new JSONObject();
        ok.put("code", 0);
        ok.put("msg", "登记成功：" + registration.getString("registerNo"));
        answer(exchange, 200, "application/json", ok.toJSONString());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TriageServer server = start(Integer.parseInt(args[0]));
        System.out.println("triage server on http://localhost:" + server.getPort() + "/");
    }

    /**
     * The page side of BridgeWebView's bridge: the page posts {handlerName, data, callbackId} or
     * {responseId, responseData} to window.NativeBridge.postMessage, and native code calls
     * JSBridge._handleMessageFromNative with the same messages.
     */
    private static final String PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>智能分诊</title></head><body>\n"
            + "<h3>智能分诊</h3>\n"
            + "<p><button onclick=\"JSBridge.callHandler('jumpToDept', JSON.stringify({deptCode:'hxnk001', deptName:'呼吸内科'}))\">呼吸内科</button>\n"
            + "<button onclick=\"JSBridge.callHandler('jumpToDoc', JSON.stringify({docId:'ys0001', docName:'张医生'}))\">张医生</button></p>\n"
            + "<p><button onclick=\"JSBridge.callHandler('openVoice', '', show)\">说话</button>\n"
            + "<button onclick=\"JSBridge.callHandler('stopVoice', '', show)\">停止</button>\n"
            + "<button onclick=\"JSBridge.callHandler('startCloudTTS', '请描述您的症状')\">朗读</button>\n"
            + "<button onclick=\"JSBridge.callHandler('stopCloudTTS', '')\">停止朗读</button></p>\n"
            + "<p><button onclick=\"JSBridge.callHandler('getLocation', '', show)\">我的位置</button>\n"
            + "<button onclick=\"JSBridge.callHandler('openLocation', JSON.stringify({latitude:'31.82', longitude:'117.22', name:'门诊楼'}))\">导航到门诊楼</button>\n"
            + "<button onclick=\"JSBridge.callHandler('callUp', '12320')\">电话</button></p>\n"
            + "<p><button onclick=\"JSBridge.callHandler('closeView', '')\">返回</button></p>\n"
            + "<pre id=\"out\"></pre>\n"
            + "<script>\n"
            + "function show(d) { document.getElementById('out').textContent += d + '\\n'; }\n"
            + "window.JSBridge = {\n"
            + "  handlers: {}, callbacks: {}, uid: 0,\n"
            + "  registerHandler: function (name, fn) { this.handlers[name] = fn; },\n"
            + "  callHandler: function (name, data, cb) {\n"
            + "    var m = {handlerName: name, data: data};\n"
            + "    if (cb) { m.callbackId = 'cb_' + (++this.uid); this.callbacks[m.callbackId] = cb; }\n"
            + "    NativeBridge.postMessage(JSON.stringify(m));\n"
            + "  },\n"
            + "  _handleMessageFromNative: function (json) {\n"
            + "    var m = JSON.parse(json);\n"
            + "    if (m.responseId) { var cb = this.callbacks[m.responseId]; delete this.callbacks[m.responseId]; if (cb) cb(m.responseData); return; }\n"
            + "    var reply = function (d) { if (m.callbackId) NativeBridge.postMessage(JSON.stringify({responseId: m.callbackId, responseData: d})); };\n"
            + "    var h = this.handlers[m.handlerName];\n"
            + "    if (h) h(m.data, reply); else reply(null);\n"
            + "  }\n"
            + "};\n"
            + "JSBridge.registerHandler('onVolumeResult', function (d, reply) { reply('ok'); });\n"
            + "JSBridge.registerHandler('onIatResult', function (d, reply) { show(JSON.parse(d).content); reply('ok'); });\n"
            + "</script></body></html>\n";
}
