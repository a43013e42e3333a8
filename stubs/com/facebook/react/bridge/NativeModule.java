// Stand-in for React Native's NativeModule (the host runtime is Android-native code and not served).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    boolean canOverrideExistingModule();

    void onCatalystInstanceDestroy();
}
