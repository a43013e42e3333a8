// Stand-in for React Native's ReactNativeHost: does the host's part. It builds one
// ReactApplicationContext, creates every package's modules and view managers once and calls each
// module's initialize(). No JS engine runs: callers invoke the modules as JS would.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mReactContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public ReactApplicationContext getReactContext() {
        if (mReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            List<NativeModule> modules = new ArrayList<>();
            List<ViewManager> viewManagers = new ArrayList<>();
            for (ReactPackage reactPackage : getPackages()) {
                modules.addAll(reactPackage.createNativeModules(context));
                viewManagers.addAll(reactPackage.createViewManagers(context));
            }
            context.setHostParts(modules, viewManagers);
            mReactContext = context;
            for (NativeModule module : modules) {
                module.initialize();
            }
        }
        return mReactContext;
    }
}
