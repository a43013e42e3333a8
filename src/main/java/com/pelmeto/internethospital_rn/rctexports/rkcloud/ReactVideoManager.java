/*
 * Declares the "RCTVideoView" native component, whose views are ReactVideoViewGroup containers for
 * conference video. Setting the nativeId prop binds the view to the RKCloudConference renderer for
 * that id. zOrderOnTop is stored on the view and applied to any SurfaceViewRenderer the view
 * currently holds. Because the binding reapplies the stored flag once the renderer exists, the two
 * props can arrive in either order.
 */
package com.pelmeto.internethospital_rn.rctexports.rkcloud;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calvodor.conference.RKCloudConference;

import org.webrtc.SurfaceViewRenderer;

public class ReactVideoManager extends SimpleViewManager<ReactVideoViewGroup> {
    public static final String REACT_CLASS = "RCTVideoView";

    /**
     * Holds the context of the most recently created view. setNativeId uses it to reach the UI
     * queue for every view this manager handles.
     */
    ThemedReactContext context;

    @Override
    public ReactVideoViewGroup createViewInstance(ThemedReactContext reactContext) {
        context = reactContext;

        return new ReactVideoViewGroup(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @ReactProp(name = "nativeId")
    public void setNativeId(final ReactVideoViewGroup view, final String nativeId) {
        view.nativeId = nativeId;

        // A null or empty id is only recorded. Otherwise existing children are cleared and the SDK
        // attaches its renderer on the UI thread, which then gets the view's zOrderOnTop.
        if (nativeId != null && !nativeId.isEmpty()) {
            context.runOnUiQueueThread(new Runnable() {
                @Override
                public void run() {
                    view.removeAllViews();
                    RKCloudConference.getInstance().setVideoDisplay(nativeId, view);
                    // Reapplies the stored flag now that the SDK's renderer exists. A zOrderOnTop
                    // set before binding found no surface and was only recorded.
                    setZOrderOnTop(view, view.zOrderOnTop);
                }
            });
        }

    }

    @ReactProp(name = "zOrderOnTop", defaultBoolean = false)
    public void setZOrderOnTop(ReactVideoViewGroup view, final boolean zOrderOnTop) {
        view.zOrderOnTop = zOrderOnTop;
        // 设置 zOrderOnTop
        SurfaceViewRenderer videoView = view.getVideoView(view);
        if (videoView != null) {
            videoView.setZOrderOnTop(zOrderOnTop);
            videoView.setZOrderMediaOverlay(zOrderOnTop);
        }
    }
}
