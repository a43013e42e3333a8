// Stand-in for React Native's WritableMap: a map a module fills for JS.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    HashMap<String, Object> toHashMap();
}
