// Stand-in for WebRTC's SurfaceViewRenderer (a video renderer with native code): a plain SurfaceView.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }
}
