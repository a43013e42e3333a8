/*
 * A RelativeLayout that React renders as a video container. It carries the nativeId used to bind a
 * conference renderer and the zOrderOnTop flag applied to that renderer. The view forces its own
 * measure and layout after each layout request. getVideoView finds the first SurfaceViewRenderer
 * beneath a view by depth-first search.
 */
package com.pelmeto.internethospital_rn.rctexports.rkcloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.webrtc.SurfaceViewRenderer;

public class ReactVideoViewGroup extends RelativeLayout {
    public String nativeId;

    public boolean zOrderOnTop = false;

    public ReactVideoViewGroup(Context context) {
        super(context);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Run a measure + layout pass after each requestLayout() so the children get laid out.
        post(measureAndLayout);
    }

    /**
     * Measures with EXACTLY specs at the view's current width and height, then lays out at its
     * current bounds. For example, a 300x200 group sizes children added from native code within
     * 300x200, whatever size they requested.
     */
    private final Runnable measureAndLayout =
            new Runnable() {
                @Override
                public void run() {
                    measure(
                            MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                    layout(getLeft(), getTop(), getRight(), getBottom());
                }
            };

    /**
     * Returns the view itself if it is a SurfaceViewRenderer; otherwise it searches children in
     * index order and returns the first renderer found, or null if there is none.
     */
    public SurfaceViewRenderer getVideoView(View child) {
        // base case
        if (child instanceof SurfaceViewRenderer) {
            return (SurfaceViewRenderer) child;
        }

        // recursive case
        if (child instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) child;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View newChild = vg.getChildAt(i);
                SurfaceViewRenderer rkVideoView = getVideoView(newChild);
                if (rkVideoView != null) {
                    return rkVideoView;
                }
            }
        }

        // default case
        return null;
    }
}
