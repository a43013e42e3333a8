// Stand-in for the RTC engine's beauty options (a media engine with Android-native libraries).
package io.agora.rtc.video;

public class BeautyOptions {
    public int lighteningContrastLevel;
    public float lighteningLevel;
    public float smoothnessLevel;
    public float rednessLevel;
}
