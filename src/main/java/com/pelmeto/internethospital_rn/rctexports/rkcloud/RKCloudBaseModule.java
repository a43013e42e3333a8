/*
 * Bridges the RKCloud base SDK to JavaScript as "RongKCloudBase". Debug mode, root host, init and
 * unInit are passed straight through, and init's asynchronous outcome settles the caller's promise
 * through a small callback class. Constructing the module registers a fatal-exception callback
 * that re-emits each error code to JavaScript as an "OnRKCloudFatalException" device event. The
 * callback reads the static context when it fires, so it emits through the most recently
 * constructed module's context.
 */
package com.pelmeto.internethospital_rn.rctexports.rkcloud;

import com.pelmeto.internethospital_rn.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

public class RKCloudBaseModule extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance and the fatal-exception callback share one context; each new
     * module overwrites it.
     */
    private static ReactApplicationContext reactContext;

    public RKCloudBaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registered in the constructor so the callback is in place before JavaScript can call
        // init.
        this.onRKCloudFatalException();
    }

    @Override
    public String getName() {
        return "RongKCloudBase";
    }

    private void sendEvent(ReactContext reactContext, String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void onRKCloudFatalException() {
        RKCloud.setOnRKCloudFatalExceptionCallBack(new RKCloudFatalExceptionCallBack() {
            @Override
            public void onRKCloudFatalException(int errorCode) {
                WritableMap params = Arguments.createMap();
                params.putInt("errorCode", errorCode);
                sendEvent(reactContext, "OnRKCloudFatalException", params);
            }
        });
    }

    @ReactMethod
    public void setDebugMode(Boolean debugMode) {
        RKCloud.setDebugMode(debugMode);
    }

    @ReactMethod
    public void setRootHost(String host, Integer signalingPort) {
        RKCloud.setRootHost(host, signalingPort);
    }

    @ReactMethod
    public void init(String rootHost, String appSecret, Promise promise) {
        // The SDK is initialized with the application instance rather than the React context. The
        // callback resolves with null on success, or rejects with the numeric error code turned
        // into a string; for example, code 3 rejects with code "3".
        RKCloud.init(MainApplication.getInstance(), rootHost, appSecret, new RKCloudInitCallBack(promise));
    }

    @ReactMethod
    public void unInit() {
        RKCloud.unInit();
    }

    /**
     * A static nested class, so it keeps no reference to the module, only the promise it settles.
     */
    private static class RKCloudInitCallBack implements InitCallBack {
        private Promise promise;

        public  RKCloudInitCallBack(Promise promise) {
            this.promise = promise;
        }

        @Override
        public void onSuccess() {
            promise.resolve(null);
        }

        @Override
        public void onFail(int errorCode) {
            promise.reject(String.valueOf(errorCode), "RKCloud init fail");
        }
    }
}
