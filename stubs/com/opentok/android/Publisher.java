// Stand-in for the OpenTok Android SDK's Publisher (com.opentok.android video service; no real video): a
// PublisherKit built with a renderer and a camera capturer.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Publisher extends PublisherKit {
    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);

        void onCameraError(Publisher publisher, OpentokError error);
    }

    private CameraListener cameraListener;

    private Publisher(Builder builder) {
        super(builder.context, builder.renderer, builder.capturer);
    }

    /**
     * Only onCameraChanged reaches this listener here, after cycleCamera; onCameraError is never
     * called, whereas OpenTok reports camera failures through it.
     */
    public void setCameraListener(CameraListener listener) {
        cameraListener = listener;
    }

    /** Switches the capturer to its next camera and tells the camera listener, on the main thread. */
    public void cycleCamera() {
        if (capturer instanceof BaseVideoCapturer.CaptureSwitch) {
            BaseVideoCapturer.CaptureSwitch captureSwitch = (BaseVideoCapturer.CaptureSwitch) capturer;
            captureSwitch.cycleCamera();
            int index = captureSwitch.getCameraIndex();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (cameraListener != null) {
                    cameraListener.onCameraChanged(this, index);
                }
            });
        }
    }

    public static class Builder {
        private final Context context;
        private BaseVideoRenderer renderer;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }
}
