// Stand-in for React Native's Arguments: createMap() gives a plain map that keeps what is put.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
    /**
     * Returns a HashMap-backed map, while React Native's createMap returns a native-backed
     * WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new WritableMap() {
            private final HashMap<String, Object> mValues = new HashMap<>();

            @Override
            public void putString(String key, String value) {
                mValues.put(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                mValues.put(key, value);
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(mValues);
            }

            @Override
            public String toString() {
                return mValues.toString();
            }
        };
    }
}
