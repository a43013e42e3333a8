// Stand-in for React Native's ReactApplication (the host runtime is Android-native code and not served).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
