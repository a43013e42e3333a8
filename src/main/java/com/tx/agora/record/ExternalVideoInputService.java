/*
 * Bound service whose binder receives a type and an intent; only the screen-share type starts
 * capture, and other types are ignored. startScreenCapture tears down any earlier capture, then
 * enters the foreground and turns the grant into a MediaProjection. It then switches the engine to
 * an external video source and mirrors the screen into an ImageReader through a virtual display.
 * The reader's listener throttles pushes to the requested frame rate. stopScreenCapture undoes
 * each step and is reached from a new grant, the projection ending or the service being destroyed.
 */
package com.tx.agora.record;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tx.agora.AgoraEngineKit;

import io.agora.advancedvideo.externvideosource.IExternalVideoInputService;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;

import java.nio.ByteBuffer;

/**
 * Bound service that feeds the engine an external video source. For the screen-share type, the
 * screen-capture grant in the intent becomes a virtual display drawn into an ImageReader, and each
 * picture it produces is pushed to the engine as a frame, at most screen-frame-rate per second.
 */
public class ExternalVideoInputService extends Service {
    // AgoraScreenView 传入的屏幕共享类型
    public static final int TYPE_SCREEN_SHARE = 2;

    /**
     * Notification channel used for the foreground notification on API 26 and above.
     */
    private static final String CHANNEL_ID = "screen_share";
    private static final int NOTIFICATION_ID = 2;

    /**
     * The projection callback, the image listener and the virtual display all deliver on this
     * main-thread handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RtcEngine mRtcEngine;
    private MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    /**
     * Wall-clock time of the last pushed frame in ms; reset to 0 on each start, so the first
     * picture is always pushed.
     */
    private long mLastFrameTime;

    private final IExternalVideoInputService.Stub mBinder = new IExternalVideoInputService.Stub() {
        @Override
        public void setExternalVideoInput(int type, Intent intent) {
            if (type == TYPE_SCREEN_SHARE) {
                startScreenCapture(intent);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopScreenCapture();
        super.onDestroy();
    }

    private void startScreenCapture(Intent intent) {
        // A new grant replaces the capture that is running
        stopScreenCapture();
        // Width and height default to 0, and ImageReader.newInstance rejects sizes below 1, so the
        // caller must supply both extras.
        int width = intent.getIntExtra("screen-width", 0);
        int height = intent.getIntExtra("screen-height", 0);
        int dpi = intent.getIntExtra("screen-dpi", 1);
        int frameRate = intent.getIntExtra("screen-frame-rate", 15);

        // Android 10 起屏幕录制必须在 mediaProjection 类型的前台服务里进行
        startForegroundNotification();
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // getMediaProjection returns null when the intent is not a usable grant.
        final MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, intent);
        // Without a projection there is nothing to capture, so the foreground state just entered
        // is dropped.
        if (projection == null) {
            stopForeground(true);
            return;
        }
        mMediaProjection = projection;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // 系统或用户结束了这次投屏；已被新的授权替换时不管
                if (mMediaProjection == projection) {
                    stopScreenCapture();
                }
            }
        }, mHandler);

        // Frames go to the shared engine from AgoraEngineKit, the same one used elsewhere in the
        // app.
        mRtcEngine = AgoraEngineKit.sharedInstance(this).getRtcEngine();
        // Enables the external source with useTexture false and pushMode true, matching the
        // byte-array RGBA frames pushed below.
        mRtcEngine.setExternalVideoSource(true, false, true);
        // Math.max guards against 0 or negative rates; 15 fps gives 1000 / 15 = 66 ms, so a
        // picture is pushed only when 66 ms have passed since the last push.
        long frameInterval = 1000L / Math.max(frameRate, 1);
        mLastFrameTime = 0;
        // Holds at most 2 images; acquireLatestImage drops older pending ones, and each image must
        // be closed or delivery stops once both are held.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // Pictures arriving sooner than the interval are skipped but still closed below.
            if (now - mLastFrameTime >= frameInterval) {
                mLastFrameTime = now;
                pushFrame(image, now);
            }
            // Closing after pushFrame is fine because pushFrame has already copied the bytes out.
            image.close();
        }, mHandler);
        // AUTO_MIRROR shows the default display's contents on this virtual display, rendered into
        // the reader's surface at the requested size and dpi.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-share", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, mHandler);
    }

    private void pushFrame(Image image, long timeStamp) {
        // RGBA_8888 images have a single plane that holds every pixel.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The bytes are copied because the image's buffer is no longer valid once the image is
        // closed.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        AgoraVideoFrame frame = new AgoraVideoFrame();
        frame.format = AgoraVideoFrame.FORMAT_RGBA;
        frame.buf = data;
        // 每行可能有填充，stride 以像素计
        frame.stride = plane.getRowStride() / plane.getPixelStride();
        // For the stride set above, 2880-byte rows of 4-byte pixels give 720; height comes from
        // the image, not the intent.
        frame.height = image.getHeight();
        frame.timeStamp = timeStamp;
        // The timestamp is the wall-clock ms read in the listener.
        mRtcEngine.pushExternalVideoFrame(frame);
    }

    /**
     * Each resource is nulled as it is released, so a second call, as in onDestroy after a stop,
     * finds nothing to do.
     */
    private void stopScreenCapture() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mMediaProjection != null) {
            // The field is cleared before stop() so the onStop callback, which compares against
            // mMediaProjection, does not call back into this method.
            MediaProjection projection = mMediaProjection;
            mMediaProjection = null;
            projection.stop();
        }
        if (mRtcEngine != null) {
            // Turns the external source off, so the engine goes back to its own capture.
            mRtcEngine.setExternalVideoSource(false, false, true);
            mRtcEngine = null;
        }
        // Also runs when capture never reached the foreground, where it has no effect.
        stopForeground(true);
    }

    private void startForegroundNotification() {
        // Before API 26 no channel is created and no foreground start is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel with an id that already exists is allowed, so each start can call
        // this again.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "屏幕共享",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle("正在共享屏幕")
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The three-argument form with a service type exists from API 29.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
}
