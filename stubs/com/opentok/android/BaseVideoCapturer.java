// Stand-in for the OpenTok Android SDK's BaseVideoCapturer (com.opentok.android video service; no real video):
// what a publisher's capturer implements. There is no media path, so provided frames are dropped.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseVideoCapturer {
    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /** The publisher is going away: capturing stops. */
    public void onStop() {
        stopCapture();
    }

    public void provideBufferFramePlanar(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane, int yPixelStride, int yRowStride,
                                         int uPixelStride, int uRowStride, int vPixelStride, int vRowStride, int width, int height,
                                         int rotation, boolean mirrorX) {
    }

    public static class CaptureSettings {
        public int format;
        public int width;
        public int height;
        public int fps;
        public int expectedDelay;
        public boolean mirrorInLocalRender;
    }

    public interface CaptureSwitch {
        void cycleCamera();

        int getCameraIndex();

        void swapCamera(int cameraId);
    }
}
