/*
 * Draws the local camera feed of a video call in a small round view that can be dragged inside its
 * parent. Frames reach onFrame, where each one becomes a bitmap before it is handed to the main
 * thread. There, PreviewView draws the frame cropped to a circle. Only the first frame posted
 * triggers the reveal, an info event and the start callback, and hideView later shrinks the view
 * away. The owner places the view it gets from getView and can read getViewSize to lay out around
 * it.
 */
package com.gardafen.members.sdk.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opentok.android.BaseVideoRenderer;

import java.nio.ByteBuffer;

/**
 * Renders the publisher's own camera into a round picture-in-picture view that the user can drag
 * around the video room. The first frame reveals the view, flying in from revealStartLocation (a
 * screen location) to the bottom-right corner, and runs whenVideoStarts. It also keeps whether the
 * room's control buttons are hidden, as they are laid out around this view.
 */
final class PublisherViewVideoRenderer extends BaseVideoRenderer {
    /**
     * Side of the square view in dp; the constructor converts it to pixels once.
     */
    private static final float VIEW_SIZE_DP = 120;

    // screen location the view flies in from when the video starts
    float[] revealStartLocation = {0, 0};
    // run once when a drag of the view starts
    Runnable onStartDraggingEvent;

    private final Runnable whenVideoStarts;
    private final VideoEventListener videoEventListener;
    /**
     * Main-looper handler: every view change made from onFrame is posted through it, so view
     * fields are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PreviewView view;
    private final int viewSize;

    private boolean controlButtonsHidden;
    /**
     * Read and written only inside the posted runnable, so the first-frame work runs at most once.
     */
    private boolean videoStarted;

    PublisherViewVideoRenderer(Context context, Runnable whenVideoStarts, VideoEventListener videoEventListener) {
        this.whenVideoStarts = whenVideoStarts;
        this.videoEventListener = videoEventListener;
        // Example: at density 2.75 the view is 330 px wide, and at density 3.0 it is 360 px.
        this.viewSize = Math.round(VIEW_SIZE_DP * context.getResources().getDisplayMetrics().density);
        this.view = new PreviewView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(viewSize, viewSize));
        // The view stays invisible until reveal runs on the first frame.
        view.setVisibility(View.INVISIBLE);
    }

    boolean areControlButtonsHidden() {
        return controlButtonsHidden;
    }

    void setControlButtonsHidden(boolean hidden) {
        controlButtonsHidden = hidden;
    }

    int getViewSize() {
        return viewSize;
    }

    /**
     * Shrinks the view away when the call ends.
     */
    void hideView() {
        // Scale and alpha shrink together, and the view is set GONE only when the animation ends,
        // so it keeps drawing while it shrinks.
        view.animate().scaleX(0).scaleY(0).alpha(0).setDuration(VideoRoomManager.ANIM_DURATION_CHAT_CLOSE)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Converts the I420 frame to a bitmap on the calling thread and shows it on the main thread.
     */
    @Override
    public void onFrame(Frame frame) {
        // The conversion runs before posting, so the per-pixel loop stays off the main thread. A
        // null bitmap is still posted and simply draws nothing.
        Bitmap bitmap = toBitmap(frame);
        handler.post(() -> {
            view.bitmap = bitmap;
            view.invalidate();
            // Only the first posted frame triggers the event, the reveal and whenVideoStarts, in
            // that order.
            if (!videoStarted) {
                videoStarted = true;
                videoEventListener.onEvent(VideoEventListener.EventType.INFO, "PublisherViewVideoRenderer: first frame rendered");
                reveal();
                whenVideoStarts.run();
            }
        });
    }

    private static Bitmap toBitmap(Frame frame) {
        ByteBuffer buffer = frame.getBuffer();
        int width = frame.getWidth();
        int height = frame.getHeight();
        // An empty buffer or a frame without size gives a null bitmap, which onDraw skips.
        if (buffer == null || width <= 0 || height <= 0) {
            return null;
        }
        // planes packed one after the other: Y, then U and V at half width and height
        int yStride = width;
        // Rounding up covers odd sizes: for a 5x3 frame, uvStride is 3, uOffset is 15 and vOffset
        // is 15 + 3*2 = 21.
        int uvStride = (width + 1) / 2;
        int uOffset = yStride * height;
        int vOffset = uOffset + uvStride * ((height + 1) / 2);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // & 0xFF reads each byte as 0..255, and U and V are then centred on zero by
                // subtracting 128.
                int luma = buffer.get(y * yStride + x) & 0xFF;
                int u = (buffer.get(uOffset + (y / 2) * uvStride + x / 2) & 0xFF) - 128;
                int v = (buffer.get(vOffset + (y / 2) * uvStride + x / 2) & 0xFF) - 128;
                // Full-range BT.601 conversion. For luma 128, u 0 and v 50, red is 128 + 70.1,
                // which rounds to 198; clamp keeps every channel within 0..255.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                // A mirrored frame writes column x into width - 1 - x, so in a 640-wide frame x =
                // 0 lands in column 639. Alpha is always set to opaque.
                pixels[y * width + (frame.isMirroredX() ? width - 1 - x : x)] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Example: 280.4 rounds to 280 and is clamped to 255, and -3 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Flies the view from the reveal start location to the bottom-right corner of its parent.
     */
    private void reveal() {
        // Translation is relative to the parent, so the screen location is first turned into
        // parent coordinates. Without a parent, the end point is the origin.
        View parent = (View) view.getParent();
        float endX = parent != null ? parent.getWidth() - viewSize : 0;
        float endY = parent != null ? parent.getHeight() - viewSize : 0;
        int[] parentLocation = {0, 0};
        if (parent != null) {
            parent.getLocationOnScreen(parentLocation);
        }
        // Subtracting half the size centres the view on the start point. Example: start (540,
        // 960), parent at (0, 100) on screen and size 360 give a start translation of (360, 680).
        view.setTranslationX(revealStartLocation[0] - parentLocation[0] - viewSize / 2F);
        view.setTranslationY(revealStartLocation[1] - parentLocation[1] - viewSize / 2F);
        view.setScaleX(0);
        view.setScaleY(0);
        view.setVisibility(View.VISIBLE);
        // setListener(null) drops any listener left on the view's animator, such as the one set by
        // hideView, so that listener does not fire when this animation ends.
        view.animate().translationX(endX).translationY(endY).scaleX(1).scaleY(1)
                .setDuration(VideoRoomManager.ANIM_DURATION_CHAT_REVEAL).setListener(null);
    }

    @Override
    public void setStyle(String key, String value) {
        // the preview always fills its circle
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
        videoEventListener.onEvent(VideoEventListener.EventType.INFO, "PublisherViewVideoRenderer: video enabled " + videoEnabled);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Draws the latest frame cropped to a circle. A drag beyond the touch slop moves the view inside
     * its parent and takes the gesture away from the click listener.
     */
    private final class PreviewView extends View {
        /**
         * These drawing objects are reused on every onDraw call instead of being allocated per
         * frame.
         */
        private final Path circle = new Path();
        private final Rect source = new Rect();
        private final RectF target = new RectF();
        private final int touchSlop;
        private Bitmap bitmap;
        private boolean dragging;
        /**
         * The raw screen position of the touch and the view's translation when the gesture began;
         * every move is measured from these.
         */
        private float downX, downY, startX, startY;

        PreviewView(Context context) {
            super(context);
            // A move shorter than the system touch slop still counts as a tap.
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            circle.reset();
            // The circle is rebuilt on each draw, so it follows any change in the view's size.
            circle.addCircle(getWidth() / 2F, getHeight() / 2F, Math.min(getWidth(), getHeight()) / 2F, Path.Direction.CW);
            canvas.clipPath(circle);
            // centre crop of the frame into the square view
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Example: a 640x480 frame gives side 480, left 80 and top 0, so the middle 480x480
            // square is scaled into the view.
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            source.set(left, top, left + side, top + side);
            target.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, source, target, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    // Raw coordinates are used because the view moves under the finger, and
                    // view-relative coordinates would shift with every change in translation.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = getTranslationX();
                    startY = getTranslationY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // Example: with a slop of 24, a move of (15, 20) has length 25, so the drag
                    // starts.
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        // cancel the pending click
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        // The base View receives the cancelled copy and drops its pressed state.
                        // The copy is recycled right after, because obtain allocated it.
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        if (onStartDraggingEvent != null) {
                            onStartDraggingEvent.run();
                        }
                    }
                    if (dragging) {
                        ViewGroup parent = (ViewGroup) getParent();
                        // Translation is clamped to keep the view fully inside its parent: in a
                        // 1080-wide parent, a 360 px view can move from 0 to 720.
                        setTranslationX(Math.max(0, Math.min(parent.getWidth() - getWidth(), startX + dx)));
                        setTranslationY(Math.max(0, Math.min(parent.getHeight() - getHeight(), startY + dy)));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ending a drag consumes the up or cancel event, so the base View never gets
                    // an up event after a drag.
                    if (dragging) {
                        dragging = false;
                        return true;
                    }
                    break;
            }
            // Taps and moves within the slop fall through to View, which handles the click.
            return super.onTouchEvent(event);
        }
    }
}
