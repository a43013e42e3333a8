// Stand-in for the RTC engine's video encoder configuration (a media engine with Android-native
// libraries): size, frame rate, bitrate and orientation of the video it sends.
package io.agora.rtc.video;

/**
 * Carries the encoder settings as plain fields, and nothing is checked; FRAME_RATE here offers
 * only 15 fps, while the engine's enum has several rates.
 */
public class VideoEncoderConfiguration {

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE,
        ORIENTATION_MODE_FIXED_LANDSCAPE,
        ORIENTATION_MODE_FIXED_PORTRAIT
    }

    public enum FRAME_RATE {
        FRAME_RATE_FPS_15(15);

        private final int mValue;

        FRAME_RATE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public VideoDimensions dimensions;
    public int frameRate;
    public int bitrate;
    public ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration() {
    }

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
                                     ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate.getValue();
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
