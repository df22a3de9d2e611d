// Stand-in for the OpenTok Android SDK's BaseVideoRenderer (com.opentok.android video service; no real video):
// what a publisher's or subscriber's renderer implements; frames are I420.
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

/**
 * Frame.black allocates width*height*3/2 I420 bytes, keeps the luma plane zero and sets both
 * chroma planes to 128: a 4x2 frame gets 12 bytes, with bytes 8 to 11 at 128.
 */
public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";

    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();

    public static final class Frame {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;
        private final boolean mirrored;

        Frame(ByteBuffer buffer, int width, int height, boolean mirrored) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.mirrored = mirrored;
        }

        /** A black I420 frame. */
        static Frame black(int width, int height) {
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 3 / 2);
            for (int i = width * height; i < buffer.capacity(); i++) {
                buffer.put(i, (byte) 128);
            }
            return new Frame(buffer, width, height, false);
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isMirroredX() {
            return mirrored;
        }
    }
}
