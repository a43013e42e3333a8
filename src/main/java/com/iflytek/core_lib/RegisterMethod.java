/*
 * Registers the native handlers that the page in a BridgeWebView calls by name: voice recording,
 * speech output, dialing, closing, location, image saving, and the department and doctor jumps.
 * Each handler gets the page's data string and, where it answers, replies through CallBackFunction
 * with a Gson-serialized IatResponse. Jumps and close are passed to the ResultListener, which the
 * constructor stores before registering any handler. Image saving decodes on a worker thread and
 * hands the result to the handler field, which writes to the media store and replies on the thread
 * that built this object.
 */
package com.iflytek.core_lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.core_lib.Bridge.BridgeHandler;
import com.iflytek.core_lib.Bridge.BridgeWebView;
import com.iflytek.core_lib.Bridge.CallBackFunction;
import com.iflytek.core_lib.msc.IatResponse;
import com.iflytek.core_lib.msc.MscManager;
import com.iflytek.core_lib.msc.TtsSpeechUtil;
import com.iflytek.core_lib.util.LocationUtils;
import com.iflytek.core_lib.util.LogUtil;
import com.iflytek.core_lib.widget.LocationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterMethod {
    private BridgeWebView webView;
    private Context context;
    /**
     * Message codes for the image worker: 0 carries a map with the callback and bitmaps, 1 carries
     * the callback alone.
     */
    private static final int TRANS_SUCCESS = 0;
    private static final int TRANS_FAIL = 1;
    private MscManager mscManager;
    private LocationDialog locationDialog;
    private TtsSpeechUtil ttsSpeechUtil;

    /**
     * The context is used for permission checks, starting activities and preferences, and
     * openVoice casts it to Activity, so it has to be the Activity hosting the web view.
     */
    public RegisterMethod(BridgeWebView bridgeWebView, Context mContext, ResultListener listener) {
        this.webView = bridgeWebView;
        this.context = mContext;
        this.resultListener = listener;
        mscManager = MscManager.getInstance(mContext);
        if (mscManager != null) {
            mscManager.initBridge(webView);
        }
        locationDialog = new LocationDialog(context);
        ttsSpeechUtil = new TtsSpeechUtil(context);
        // The input is only logged; the reply is a default IatResponse.
        webView.registerHandler("getUUid", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.d("RegisterMethod", data);
                IatResponse iatResponse = new IatResponse();
                function.onCallBack(new Gson().toJson(iatResponse));
            }
        });
        webView.registerHandler("openVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Without audio permission it only asks for it, with request code 101, and sends
                // no reply, so the page has to call openVoice again once the permission is
                // granted.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO};
                    // 申请文件读写及录音权限
                    ActivityCompat.requestPermissions((Activity) context, permissions, 101);
                } else {
                    IatResponse iatResponse = mscManager.startRecord();
                    function.onCallBack(new Gson().toJson(iatResponse));
                }
            }
        });
        webView.registerHandler("stopVoice", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                IatResponse iatResponse = mscManager.stopRecord();
                function.onCallBack(new Gson().toJson(iatResponse));
            }
        });
        webView.registerHandler("startCloudTTS", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The data string is spoken as given; neither this nor stopCloudTTS replies to the
                // page.
                ttsSpeechUtil.startSpeak(data);
            }
        });
        webView.registerHandler("stopCloudTTS", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                ttsSpeechUtil.stopSpeak();
            }
        });
        webView.registerHandler("callUp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed; NEW_TASK lets it start from a non-Activity context.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        webView.registerHandler("closeView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Finishes the hosting activity first, then passes the page's data to onBack.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
                resultListener.onBack(data);
            }
        });
        webView.registerHandler("jumpToDept", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Context context = RegisterMethod.this.context;
                // Records the time of the last jump in the private "tag" preferences.
                // commit writes synchronously, before the listener runs.
                SharedPreferences p = context.getSharedPreferences("tag", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                e.putLong("time", System.currentTimeMillis());
                e.commit();
                // The raw data string goes to the listener unchanged; DYDZUniModule sends it to JS
                // as the "code" field.
                resultListener.onDeptResult(data);

            }
        });
        webView.registerHandler("jumpToDoc", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Context context = RegisterMethod.this.context;
                // Same timestamp write as in jumpToDept, so "time" holds the latest of either
                // jump.
                SharedPreferences p = context.getSharedPreferences("tag", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                e.putLong("time", System.currentTimeMillis());
                e.commit();
                resultListener.onDocResult(data);
            }
        });
        webView.registerHandler("openLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Gson gson = new Gson();
                // The data must be JSON whose fields map onto LocationBean's latitude, longitude
                // and name.
                LocationBean bean = gson.fromJson(data, LocationBean.class);
                locationDialog.showWithDialog(bean.getLatitude(), bean.getLongitude(), bean.getName());
            }
        });
        webView.registerHandler("getLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LocationBean bean = new LocationBean();
                // When no location is known, the bean's fields stay unset and the reply is still
                // sent; otherwise a latitude of 30.5 becomes the string "30.5".
                Location location = LocationUtils.getInstance().getLocations(context);
                String latitude = "";
                String longitude = "";
                if (location != null) {
                    latitude = "" + location.getLatitude();
                    longitude = "" + location.getLongitude();
                    bean.setLatitude(latitude);
                    bean.setLongitude(longitude);
                }
                IatResponse iatResponse = new IatResponse();
                // The bean is serialized into the content string, so the page gets JSON nested as
                // a string inside the response JSON.
                iatResponse.setContent(new Gson().toJson(bean));
                function.onCallBack(new Gson().toJson(iatResponse));
            }
        });
        webView.registerHandler("saveImage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Filled only by the worker thread; the handler reads it after the success
                // message, which is sent once the loop has finished.
                ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
                // Base64 and bitmap decoding run off the calling thread; the media store writes
                // and the reply happen later in handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Gson gson = new Gson();
                            List<String> base64Data = gson.fromJson(data, new TypeToken<List<String>>() {
                            }.getType());
                            for (int i = 0; i < base64Data.size(); i++) {
                                String imgStr = base64Data.get(i);
                                // Each entry is expected as "header,payload", for example
                                // "data:image/png;base64,AAAA". Only the part after the first
                                // comma is decoded. An entry without a comma throws, is caught
                                // below, and gets a failure reply.
                                String[] d = imgStr.split(",");
                                byte[] bytes = Base64.decode(d[1], Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                // One undecodable entry fails the whole batch: nothing is saved,
                                // because saving only happens on a success message.
                                if (bitmap == null) {
                                    Message msg = new Message();
                                    msg.what = TRANS_FAIL;
                                    msg.obj = function;
                                    handler.sendMessage(msg);
                                    return;
                                }
                                bitmapArrayList.add(bitmap);
                            }
                            // Message.obj holds a single object, so the callback and the bitmaps
                            // travel together in a map keyed by name.
                            Message msg = new Message();
                            Map<String, Object> map = new HashMap<>();
                            map.put("CallBackFunction", function);
                            map.put("BitmapArrayList", bitmapArrayList);
                            msg.what = TRANS_SUCCESS;
                            msg.obj = map;
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.what = TRANS_FAIL;
                            msg.obj = function;
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates RegisterMethod; that thread must have a Looper, usually the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TRANS_SUCCESS:
                    Map<String, Object> map = (HashMap<String, Object>) msg.obj;
                    ArrayList<Bitmap> bitmapArrayList = (ArrayList<Bitmap>) map.get("BitmapArrayList");
                    CallBackFunction function = (CallBackFunction) map.get("CallBackFunction");
                    for (Bitmap bitmap : bitmapArrayList) {
                        // Each title is "IMG_" plus the current time in milliseconds, so two
                        // bitmaps saved in the same millisecond get the same title.
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                                "IMG_" + System.currentTimeMillis(), null);
                    }
                    IatResponse iatResponse = new IatResponse();
                    iatResponse.setContent("保存成功");
                    // One reply covers the whole batch and is sent after every bitmap has been
                    // inserted.
                    function.onCallBack(new Gson().toJson(iatResponse));
                    break;
                case TRANS_FAIL:
                    // On failure obj is the callback itself, not a map.
                    CallBackFunction function1 = (CallBackFunction) msg.obj;
                    IatResponse iatResponse1 = new IatResponse();
                    iatResponse1.setContent("保存失败");
                    function1.onCallBack(new Gson().toJson(iatResponse1));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Implemented by the caller to receive page events: department and doctor results from the
     * jump handlers, and the close data from closeView.
     */
    public interface ResultListener {
        void onDeptResult(String deptBean);

        void onDocResult(String docResult);

        void onBack(String result);
    }

    public interface UniAppListener{
        void onDeptResult(String deptBean);

        void onDocResult(String docResult);
    }

    private ResultListener resultListener;
    private UniAppListener uniAppListener;
    /**
     * Replaces the listener given to the constructor; handlers read the field each time they run,
     * so the change applies to later calls.
     */
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }
    public void setUniAppListener(UniAppListener uniAppListener) {
        this.uniAppListener = uniAppListener;
    }
}
