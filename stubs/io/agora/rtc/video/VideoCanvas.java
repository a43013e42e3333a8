// Stand-in for the RTC engine's video canvas (a media engine with Android-native libraries): the
// view a user's video is drawn in, with its render mode and uid.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
