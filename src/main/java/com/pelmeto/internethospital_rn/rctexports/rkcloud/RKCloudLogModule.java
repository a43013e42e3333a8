/*
 * Exposes RKCloudLog to JavaScript as "RongKCloudLog". init gives the logger the application
 * instance as its context, and setDebug passes the debug switch straight through.
 */
package com.pelmeto.internethospital_rn.rctexports.rkcloud;

import com.pelmeto.internethospital_rn.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.calvodor.sdkbase.RKCloudLog;

public class RKCloudLogModule extends ReactContextBaseJavaModule {
    public RKCloudLogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void init() {
        // Passes the application instance rather than the React context, so the logger's context
        // does not depend on the bridge.
        RKCloudLog.setContext(MainApplication.getInstance());
    }


    @ReactMethod
    public void setDebug(Boolean debugMode) {
        RKCloudLog.setDebug(debugMode);
    }

    @Override
    public String getName() {
        return "RongKCloudLog";
    }
}
