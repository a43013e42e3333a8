package com.tx.agora;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * A small window floating over other apps with the local camera preview, so the user still sees
 * the camera while the screen is shared. It needs the overlay permission (SYSTEM_ALERT_WINDOW);
 * without it the window cannot be added and show() returns false.
 */
public class FloatingCameraView {
    // 悬浮窗大小（dp）
    private static final int WIDTH_DP = 90;
    private static final int HEIGHT_DP = 160;
    private static final int MARGIN_DP = 16;

    private final Context mContext;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final FrameLayout mRootView;
    private SurfaceView mCameraView;
    private boolean mIsShown = false;

    public FloatingCameraView(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        float density = context.getResources().getDisplayMetrics().density;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mLayoutParams = new WindowManager.LayoutParams(
                (int) (WIDTH_DP * density), (int) (HEIGHT_DP * density), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.TOP | Gravity.END;
        mLayoutParams.x = (int) (MARGIN_DP * density);
        mLayoutParams.y = (int) (MARGIN_DP * density);
        mRootView = new FrameLayout(context);
    }

    /**
     * Adds the window and shows the local camera in it. Returns false when the window cannot be
     * added, for example when the overlay permission is missing.
     */
    public boolean show() {
        if (mIsShown) {
            return true;
        }
        if (mCameraView == null) {
            mCameraView = RtcEngine.CreateRendererView(mContext);
            // 画在悬浮窗之上
            mCameraView.setZOrderMediaOverlay(true);
            mRootView.addView(mCameraView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        try {
            mWindowManager.addView(mRootView, mLayoutParams);
        } catch (RuntimeException e) {
            // WindowManager.BadTokenException or SecurityException: no overlay permission
            e.printStackTrace();
            return false;
        }
        mIsShown = true;
        // 1: hidden render mode (fills the window); uid 0 is the local user
        AgoraEngineKit.sharedInstance(mContext).setupLocalVideo(new VideoCanvas(mCameraView, 1, 0));
        AgoraEngineKit.sharedInstance(mContext).startPreview();
        return true;
    }

    public boolean isShown() {
        return mIsShown;
    }

    /** Removes the window; the renderer view is kept for the next show(). */
    public void dismiss() {
        if (!mIsShown) {
            return;
        }
        mWindowManager.removeView(mRootView);
        mIsShown = false;
    }

    /** Removes the window if it is shown and drops the renderer view. */
    public void release() {
        dismiss();
        mRootView.removeAllViews();
        mCameraView = null;
    }
}
