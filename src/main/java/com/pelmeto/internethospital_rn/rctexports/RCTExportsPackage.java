/*
 * Registers this app's native code with React Native: one view manager, ReactVideoManager, plus
 * six native modules, each built with the same application context. React Native calls both
 * methods when the package is loaded, and each call returns a new list with new instances.
 */
package com.pelmeto.internethospital_rn.rctexports;

import com.pelmeto.internethospital_rn.rctexports.pay.UMSPosPayModule;
import com.pelmeto.internethospital_rn.rctexports.rkcloud.RKCloudBaseModule;
import com.pelmeto.internethospital_rn.rctexports.rkcloud.RKCloudConferenceModule;
import com.pelmeto.internethospital_rn.rctexports.rkcloud.RKCloudLogModule;
import com.pelmeto.internethospital_rn.rctexports.rkcloud.ReactVideoManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class RCTExportsPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Only one view manager is exposed; its class name is the one shown here.
    List<ViewManager> viewManagers = new ArrayList<>();
    viewManagers.add(new ReactVideoManager());
    return viewManagers;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    // A module is reachable from JavaScript only if it is added here; each one is created anew
    // whenever this method runs.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new BackHome(context));
    modules.add(new DownloadApk(context));
    modules.add(new RKCloudBaseModule(context));
    modules.add(new RKCloudLogModule(context));
    modules.add(new RKCloudConferenceModule(context));
    modules.add(new UMSPosPayModule(context));
    return modules;
  }

}
