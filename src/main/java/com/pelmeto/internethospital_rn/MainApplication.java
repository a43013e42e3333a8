/*
 * Application that hosts React Native. Its ReactNativeHost lists RCTExportsPackage as the only app
 * package. onCreate records the running instance in a static field, so code without a Context can
 * reach it through getInstance.
 */
package com.pelmeto.internethospital_rn;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.pelmeto.internethospital_rn.rctexports.RCTExportsPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private static MainApplication instance;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(new RCTExportsPackage());
    }
  };

  /**
   * 返回正在运行的 Application，供 SDK 初始化使用。
   */
  public static MainApplication getInstance() {
    // Null until onCreate has run.
    return instance;
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }
}
