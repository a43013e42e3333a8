/*
 * Static entry point holding one line-based JSON connection to the signalling server. init closes
 * any previous connection, then opens a socket and authenticates on a new thread. On success it
 * publishes the connection and starts its reader on the main looper. send queues each line on the
 * connection's single writer thread. Incoming lines go to the message listener on the main looper,
 * and a drop not caused by close is reported through the fatal callback with
 * ERROR_CONNECTION_LOST.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK 入口：连接会议服务器（根地址的信令端口），用应用密钥鉴权。
 * 与服务器之间每行一个 JSON 对象；网络读写都在后台线程，结果和消息都回到主线程。
 */
public class RKCloud {
    private static final String TAG = RKCloud.class.getSimpleName();
    /*** 连接服务器失败*/
    public static final int ERROR_CONNECT_FAIL = 1001;
    /*** 已建立的连接断开*/
    public static final int ERROR_CONNECTION_LOST = 1003;

    private static String rootHost;// 服务器地址
    private static int signalingPort;// 信令端口
    private static Context context;// 上下文
    /**
     * Null when not connected. send checks it, and work posted by a reader compares against it to
     * drop messages from a replaced connection.
     */
    private static volatile Connection connection;// 当前的连接
    private static RKCloudFatalExceptionCallBack fatalExceptionCallBack;
    private static OnMessageListener messageListener;

    /**
     * 服务器发来的消息，在主线程回调（供会议模块使用）。
     */
    public interface OnMessageListener {
        void onMessage(JSONObject message);
    }

    // 调试状态同时打开 RKCloudLog 的输出
    public static void setDebugMode(boolean debugMode) {
        RKCloudLog.setDebug(debugMode);
    }

    /**
     * Only stored; the next init reads both values once before its thread starts.
     */
    public static void setRootHost(String host, int signalingPort) {
        RKCloud.rootHost = host;
        RKCloud.signalingPort = signalingPort;
        RKCloudLog.i(TAG, "root host " + host + ":" + signalingPort);
    }

    /**
     * 连接 rootHost（为空时用 setRootHost 设置的地址）的信令端口并鉴权，在主线程回调结果。
     */
    public static void init(Context context, String rootHost, String appSecret, InitCallBack callBack) {
        RKCloud.context = context;
        // A non-empty rootHost replaces the stored address; null or empty keeps the one from
        // setRootHost.
        if (rootHost != null && !rootHost.isEmpty()) {
            RKCloud.rootHost = rootHost;
        }
        // Closing first makes sends fail until the new connection is published; the old reader
        // sees closed and stays silent.
        unInit();
        final String host = RKCloud.rootHost;
        final int port = signalingPort;
        // Host and port are captured before the thread starts, so a setRootHost during connecting
        // does not change this attempt.
        new Thread(() -> {
            Connection conn = new Connection();
            int code = conn.open(host, port, appSecret);
            // The connection becomes current only on success and on the main looper, and the
            // reader starts after it is published.
            runOnMain(() -> {
                if (code != 0) {
                    RKCloudLog.e(TAG, "init fail " + code);
                    callBack.onFail(code);
                    return;
                }
                connection = conn;
                conn.startReading();
                RKCloudLog.i(TAG, "init success");
                callBack.onSuccess();
            });
        }, "RKCloud-init").start();
    }

    public static void unInit() {
        if (connection != null) {
            connection.close();
            connection = null;
            RKCloudLog.i(TAG, "unInit");
        }
    }

    public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
        RKCloud.fatalExceptionCallBack = callBack;
    }

    public static void setOnMessageListener(OnMessageListener listener) {
        RKCloud.messageListener = listener;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 发送一条消息，没有连接时返回 false。
     */
    public static boolean send(JSONObject message) {
        // Returns true once the line is queued; a later write failure is only logged and never
        // reaches the caller.
        if (connection == null) {
            return false;
        }
        connection.send(message.toString());
        return true;
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * 与服务器的一条连接：读线程收消息，单线程池写消息。
     */
    private static class Connection {
        private Socket socket;
        private BufferedReader in;
        /**
         * One thread keeps lines in send order and also runs the socket close, so lines queued
         * before close are written first.
         */
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        /**
         * volatile so the reader thread sees a close() made from another thread and treats the
         * resulting read error as expected.
         */
        private volatile boolean closed = false;

        // 连接并鉴权（后台线程），返回 0 或错误码
        int open(String host, int port, String appSecret) {
            // The auth line is written on the calling thread, then exactly one reply line is read
            // and its code is the result. End of stream gives ERROR_CONNECT_FAIL, and a reply
            // without code throws JSONException, which also gives ERROR_CONNECT_FAIL.
            try {
                socket = new Socket(host, port);
                write(new JSONObject().put("cmd", "auth").put("secret", appSecret).toString());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String answer = in.readLine();
                int code = answer == null ? ERROR_CONNECT_FAIL : new JSONObject(answer).getInt("code");
                if (code != 0) {
                    // A rejected connection is closed here, so an open socket is left only when
                    // the result is 0.
                    close();
                }
                return code;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                RKCloudLog.e(TAG, "connect " + host + ":" + port + " fail", e);
                close();
                return ERROR_CONNECT_FAIL;
            }
        }

        void startReading() {
            new Thread(() -> {
                try {
                    String line;
                    // Each line is one message; a line that is not valid JSON ends the loop the
                    // same way a read error does.
                    while ((line = in.readLine()) != null) {
                        JSONObject message = new JSONObject(line);
                        runOnMain(() -> {
                            // Delivery is dropped if this connection has since been replaced or
                            // cleared, or if no listener is set.
                            if (connection == this && messageListener != null) {
                                messageListener.onMessage(message);
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    if (!closed) {
                        RKCloudLog.w(TAG, "read fail", e);
                    }
                }
                // Reached on end of stream or on an error; when close() came first this is the
                // expected end and nothing is reported.
                if (!closed) {
                    close();
                    runOnMain(() -> {
                        // A newer connection may have been published in the meantime; only the
                        // current one is cleared and reported.
                        if (connection != this) {
                            return;
                        }
                        connection = null;
                        RKCloudLog.e(TAG, "connection lost");
                        if (fatalExceptionCallBack != null) {
                            fatalExceptionCallBack.onRKCloudFatalException(ERROR_CONNECTION_LOST);
                        }
                    });
                }
            }, "RKCloud-reader").start();
        }

        void send(String line) {
            writer.execute(() -> {
                try {
                    write(line);
                } catch (IOException e) {
                    RKCloudLog.w(TAG, "send fail", e);
                }
            });
        }

        private void write(String line) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void close() {
            // closed is set before the socket closes, so the reader's resulting exception is not
            // reported; shutdown still lets queued writes and the close task finish.
            closed = true;
            writer.execute(() -> {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                }
            });
            writer.shutdown();
        }
    }
}
