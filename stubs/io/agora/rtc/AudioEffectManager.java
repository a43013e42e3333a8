// Stand-in for the RTC engine's audio effect manager (a media engine with Android-native
// libraries): it keeps the effects it is told to play, by id, until they are stopped.
package io.agora.rtc;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioEffectManager {
    private final Map<Integer, List<Object>> mEffects = new ConcurrentHashMap<>();

    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, int gain, boolean publish) {
        mEffects.put(soundId, Arrays.asList(filePath, loopCount, pitch, pan, gain, publish));
        return 0;
    }

    public int stopEffect(int soundId) {
        mEffects.remove(soundId);
        return 0;
    }

    public int stopAllEffects() {
        mEffects.clear();
        return 0;
    }

    /** The effects playing now: id to {filePath, loopCount, pitch, pan, gain, publish}. */
    public Map<Integer, List<Object>> getEffects() {
        return mEffects;
    }
}
