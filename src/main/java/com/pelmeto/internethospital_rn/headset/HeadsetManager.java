/*
 * Tracks headset connections as a single process-wide instance. One lazily created
 * HeadsetPlugReceiver is registered for wired plug and Bluetooth headset and A2DP connection
 * broadcasts; on each broadcast it recomputes the current status with getHeadsetStatus and hands
 * it to every registered listener. The status codes are -2 for no headset, -1 for no Bluetooth
 * adapter, 1 for wired and 2 for Bluetooth. registerHeadsetReceiver must be called before
 * unRegisterHeadsetReceiver, since both use the same receiver instance.
 */
package com.pelmeto.internethospital_rn.headset;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Iterator;

/*
监听耳机插拔的监听类
 */
public class HeadsetManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static HeadsetManager instance = new HeadsetManager();
    /**
     * A HashSet, so adding the same listener twice keeps one entry and it is notified once per
     * broadcast.
     */
    private HashSet<HeadsetStatusListener> listeners = new HashSet<>();
    private HeadsetPlugReceiver mHeadsetPlugReceiver;

    /**
     * 数据变化监听接口
     */
    public interface HeadsetStatusListener {
        void onStatusChanged(int status);
    }

    /**
     * 监听方法
     */
    public void addListener(HeadsetStatusListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(HeadsetStatusListener listener) {
        listeners.remove(listener);
    }

    private HeadsetManager() {
    }

    public static HeadsetManager getInstance() {
        return instance;
    }

    /**
     * Created once and reused, so the receiver passed to unregisterReceiver is the very one that
     * was registered.
     */
    private HeadsetPlugReceiver getHeadsetPlugReceiver() {
        if(mHeadsetPlugReceiver == null){
            mHeadsetPlugReceiver = new HeadsetPlugReceiver((context, intent) -> {

                //通过广播监听耳机状态发生变化
                Iterator<HeadsetStatusListener> it = listeners.iterator();
                while (it.hasNext()) {
                    HeadsetStatusListener listener = it.next();
                    // The broadcast's intent is ignored; the status comes from the current audio
                    // and Bluetooth state and is recomputed separately for each listener.
                    listener.onStatusChanged(getHeadsetStatus(context));
                }

            });
        }
        return mHeadsetPlugReceiver;
    }

    /**
     * 注册广播接收者
     */
    public void registerHeadsetReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Registered without a handler, so onReceive and thus every listener runs on the main
        // thread.
        context.registerReceiver(getHeadsetPlugReceiver(), intentFilter);
    }

    /**
     * 取消广播注册
     */
    public void unRegisterHeadsetReceiver(Context context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered
        // with this context.
        context.unregisterReceiver(getHeadsetPlugReceiver());
    }

    /**
     * 获取耳机接入状态
     *
     * @return [-2:未连接耳机，-1:设备不支持蓝牙，1：有线耳机，2：蓝牙耳机]
     */
    public int getHeadsetStatus(Context context) {
        // Wired headsets take priority: if one is on the result is 1 and Bluetooth is never
        // checked.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int returnStatus = -1;
        if (audioManager.isWiredHeadsetOn()) {// 有线耳机
            returnStatus = 1;
        } else {
            int headsetHeadset = -1;
            int headsetA2DP = -1;
            int headsetHealth = -1;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Returns -1 directly, skipping the mapping below, so -1 only ever means the device
            // has no Bluetooth adapter.
            if(bluetoothAdapter == null) return -1; //当前手机不支持蓝牙，无法使用耳机
            if (bluetoothAdapter.isEnabled()) {//蓝牙耳机
                //检测蓝牙耳机的三种连接模式
                headsetHeadset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                headsetA2DP = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                headsetHealth = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
                //三个状态一中一个时就可以
                if (headsetHeadset == BluetoothProfile.STATE_CONNECTED) {
                    returnStatus = headsetHeadset;
                } else if (headsetA2DP == BluetoothProfile.STATE_CONNECTED) {
                    returnStatus = headsetA2DP;
                } else if (headsetHealth == BluetoothProfile.STATE_CONNECTED) {
                    returnStatus = headsetHealth;
                }
                // Example: headset profile disconnected, A2DP connected, so returnStatus becomes
                // STATE_CONNECTED, which is not -1, giving 2; with no profile connected it stays
                // -1.
                returnStatus = returnStatus != -1 ? 2 : -1;
            }
            // Covers both Bluetooth switched off and no connected profile: -1 becomes -2, while 1
            // or 2 pass through unchanged.
            returnStatus = returnStatus == -1 ? -2 : returnStatus;
        }
        return returnStatus;
    }
}
