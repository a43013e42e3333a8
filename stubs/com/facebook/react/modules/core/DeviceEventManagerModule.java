// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter sends events to
// JS; ReactContext records them.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
