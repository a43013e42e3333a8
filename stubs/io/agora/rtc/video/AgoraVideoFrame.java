// Stand-in for the RTC engine's external video frame (a media engine with Android-native
// libraries): one picture pushed to the engine as its video source.
package io.agora.rtc.video;

public class AgoraVideoFrame {
    public static final int FORMAT_RGBA = 4;

    public int format;
    public byte[] buf;
    public int stride;
    public int height;
    public long timeStamp;
}
