/*
 * Hosts the React Native component named in getMainComponentName inside a gesture-handler-enabled
 * root view, and ties the activity lifecycle to analytics, JPush and headset monitoring. onCreate
 * shows the splash screen, registers the shared headset receiver (onDestroy unregisters it) and
 * builds a notification prompt once, and onResume shows that prompt whenever notifications are
 * off. onStart, onStop and onActivityResult forward to the push plugin interface created in
 * onCreate, so they rely on onCreate having run first. getResources pins the font scale to 1 for
 * every resource lookup.
 */
package com.pelmeto.internethospital_rn;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cn.jpush.android.api.JPluginPlatformInterface;
import cn.jpush.android.api.JPushInterface;

import com.pelmeto.internethospital_rn.headset.HeadsetManager;
import com.pelmeto.internethospital_rn.rctexports.download.NotificationSetUtil;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.umeng.analytics.MobclickAgent;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  private JPluginPlatformInterface mHuaweiPushInterface;
  private AlertDialog mAlertDialog;

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The anonymous delegate only swaps the root view class, so the gesture-handler library can
    // receive touches from the React tree.
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "InternetHospital_RN";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Called before super.onCreate so the splash appears before React starts loading the
    // JavaScript content.
    SplashScreen.show(this, true);
    super.onCreate(savedInstanceState);

    // 设置会话续接时长
    MobclickAgent.setSessionContinueMillis(40 * 1000);
    // 注册监听事件
    HeadsetManager.getInstance().registerHeadsetReceiver(this);
    MobclickAgent.setSessionContinueMillis(40 * 1000);
    // Uses the application context; this field is dereferenced in onStart, onStop and
    // onActivityResult without a null check.
    mHuaweiPushInterface = new JPluginPlatformInterface(this.getApplicationContext());
    //判断是否获取推送通知
    mAlertDialog = new AlertDialog.Builder(MainActivity.this)
    .setTitle("【晨光诊所】想给您发送通知")
    .setPositiveButton("允许", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        NotificationSetUtil.gotoSet(MainActivity.this);
      }
    })
            .setNegativeButton("不允许", null)
            .create();

  }

  /**
   * App 被切换到前台 需要做 onResume
   */
  @Override
  public void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    JPushInterface.onResume(this);
    // Checked on each resume, including the return from the settings screen, so the prompt keeps
    // reappearing until notifications are enabled.
    boolean notificationsEnabled = NotificationSetUtil.isNotificationEnabled(this);
    if (!notificationsEnabled) {
      mAlertDialog.show();
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
    JPushInterface.onPause(this);

  }

  @Override
  public void onStart(){
    super.onStart();
    mHuaweiPushInterface.onStart(this);


  }
  @Override
  public void onStop(){
    super.onStop();
    mHuaweiPushInterface.onStop(this);

  }
  //华为推送：转发 activity 结果
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 10001 is forwarded to the push plugin; every other result is handled by
    // super alone.
    if(requestCode == 10001){
      mHuaweiPushInterface.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  /**
   * 固定字体缩放比例为1，忽略系统字体大小设置。
   */
  @Override
  public Resources getResources() {
    Resources res = super.getResources();
    Configuration configuration = res.getConfiguration();
    // For example, a system font scale of 1.3 is reset to 1.0 and pushed back with
    // updateConfiguration, so sp-sized text renders at default size; at 1.0 nothing is updated.
    if (configuration.fontScale != 1.0f) {
      configuration.fontScale = 1.0f;
      res.updateConfiguration(configuration, res.getDisplayMetrics());
    }
    return res;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate; unregistering a receiver that was never registered
    // throws IllegalArgumentException.
    HeadsetManager.getInstance().unRegisterHeadsetReceiver(this);
  }
}
