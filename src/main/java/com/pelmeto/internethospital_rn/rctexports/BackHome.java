/*
 * React Native module whose one method sends the home intent, so the launcher comes to the front
 * while the app keeps running in the background.
 */
package com.pelmeto.internethospital_rn.rctexports;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BackHome extends ReactContextBaseJavaModule {

  public BackHome(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds the module by this exact string.
    return "BackHome";
  }

  // 回到桌面，应用退到后台
  @ReactMethod
  public void backToHome() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    // NEW_TASK is required because the launch comes from the application context, not an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getReactApplicationContext().startActivity(intent);
  }
}
