/*
 * Shows a blurred copy of whatever a paired ScreenBackgroundImageView draws, at one of twelve
 * strengths, using a private OpenGL ES 2 thread that renders into this TextureView. The source
 * view draws into a Canvas from onDrawViewBegin and hands it back through onDrawViewEnd; the frame
 * goes into an external texture, and the first frame that arrives is copied into a larger source
 * texture. From that texture every blur level is built once, by scaling down and then running
 * vertical and horizontal blur passes. After that, each wake-up of the thread only draws the
 * chosen level to the screen. UI-thread calls such as setBlurLevel, setInvisible and onDrawViewEnd
 * change shared fields and then interrupt the thread, which otherwise sleeps between frames.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.Graphics;
import com.gardafen.members.sdk.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public final class BlurredTitleBarView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Used by the render thread to post the companion bitmap back onto the UI thread.
     */
    private Activity activity;
    /**
     * Set by setSource; the render thread reads it once at startup to ask that view for a redraw.
     */
    ScreenBackgroundImageView sourceImageView;
    /**
     * Index into blurLevels that drawFrame shows; setBlurLevel keeps it within
     * 0..blurLevels.length - 1.
     */
    public int activeLevel = 0;
    /**
     * When true, drawFrame collapses the quad to zero size, so only the transparent clear color
     * reaches the screen.
     */
    private boolean isInvisible = true;
    /**
     * Strengths are ordered from lightest (index 0) to strongest (index 11); getMaxBlurLevel and
     * the render thread's twelve-entry texture arrays both depend on this length.
     */
    public BlurLevel[] blurLevels = new BlurLevel[12];
    /**
     * Holds the Canvas between onDrawViewBegin and onDrawViewEnd; null means no draw is in
     * progress.
     */
    private Canvas mSurfaceCanvas = null;
    /**
     * Replaced each time the surface appears or changes size; null until the first surface
     * arrives.
     */
    private RenderThread renderThread = null;
    /**
     * Optional ImageView that receives a Bitmap of the strongest blur level once all levels are
     * rendered.
     */
    private ImageView companionImageView = null;

    @Override // android.view.TextureView.SurfaceTextureListener
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * One blur strength: scale sets the downscaled size, prog selects the shader pair in
     * progsVert/progsHoriz, and extraPasses adds more vertical+horizontal rounds after the first.
     */
    public class BlurLevel {
        int height;
        int width;
        float scale = 0.0f;
        int prog = 0;
        int extraPasses = 0;

        /**
         * width and height are left unset here; renderBlurLevels fills them in from the viewport
         * size and scale.
         */
        public BlurLevel(float scalePar, int progPar, int extraPasses) {
            this.scale = scalePar;
            this.prog = progPar;
            this.extraPasses = extraPasses;
        }
    }

    /**
     * Builds the twelve blur levels and registers itself for surface callbacks, so rendering
     * starts only when onSurfaceTextureAvailable fires.
     */
    public BlurredTitleBarView(Activity pActivity) {
        super(pActivity);
        this.activity = pActivity;
        // A non-opaque TextureView lets the transparent clear color drawn while invisible show the
        // views underneath.
        setOpaque(false);
        // The height comes from the same dimension that startRenderThread stores as
        // textureActiveHeight.
        setLayoutParams(new RelativeLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin)));
        // Each scale is divided by density, so denser screens blur from smaller targets. For
        // example, at density 3, level 0 scales by 0.95 / 3 ≈ 0.317, and a 1080-pixel-wide
        // viewport becomes a 342-pixel-wide level.
        float denty = getResources().getDisplayMetrics().density;
        float fullScreenBlurMaxOffsetY = 0.95f / denty;
        this.blurLevels[0] = new BlurLevel(fullScreenBlurMaxOffsetY, 0, 0);
        float fullScreenBlurMaxOffsetY2 = 0.65f / denty;
        this.blurLevels[1] = new BlurLevel(fullScreenBlurMaxOffsetY2, 0, 0);
        float fullScreenBlurMaxOffsetY3 = 0.475f / denty;
        this.blurLevels[2] = new BlurLevel(fullScreenBlurMaxOffsetY3, 0, 0);
        float fullScreenBlurMaxOffsetY4 = 0.35f / denty;
        this.blurLevels[3] = new BlurLevel(fullScreenBlurMaxOffsetY4, 0, 0);
        float fullScreenBlurMaxOffsetY5 = 0.275f / denty;
        this.blurLevels[4] = new BlurLevel(fullScreenBlurMaxOffsetY5, 0, 0);
        float fullScreenBlurMaxOffsetY6 = 0.25f / denty;
        // From level 5 on, the scale stops shrinking, and strength grows instead through wider
        // shader kernels (prog) and extra passes; levels 10 and 11 shrink the scale again as well.
        this.blurLevels[5] = new BlurLevel(fullScreenBlurMaxOffsetY6, 1, 0);
        this.blurLevels[6] = new BlurLevel(fullScreenBlurMaxOffsetY6, 3, 0);
        this.blurLevels[7] = new BlurLevel(fullScreenBlurMaxOffsetY6, 2, 1);
        this.blurLevels[8] = new BlurLevel(fullScreenBlurMaxOffsetY6, 4, 1);
        this.blurLevels[9] = new BlurLevel(fullScreenBlurMaxOffsetY6, 4, 2);
        this.blurLevels[10] = new BlurLevel(0.2f / denty, 4, 2);
        this.blurLevels[11] = new BlurLevel(0.175f / denty, 4, 2);
        setSurfaceTextureListener(this);
    }

    /**
     * Waking the render thread makes drawFrame redraw at once with the new visibility, instead of
     * waiting for another event.
     */
    public void setInvisible(boolean invis) {
        this.isInvisible = invis;
        Thread rT = this.renderThread;
        if (rT != null) {
            rT.interrupt();
        }
    }

    public int getMaxBlurLevel() {
        return this.blurLevels.length - 1;
    }

    /**
     * Links the source both ways: the source learns its target here, and the render thread later
     * reads sourceImageView to request the first draw.
     */
    public void setSource(ScreenBackgroundImageView siv) {
        this.sourceImageView = siv;
        this.sourceImageView.setTarget(this);
    }

    /**
     * A new thread, with its own EGL context, is started for each surface that becomes available.
     */
    @Override // android.view.TextureView.SurfaceTextureListener
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        startRenderThread(surface, width, height);
    }

    /**
     * Textures are sized from the viewport during setup, so a size change needs a full teardown
     * and a fresh thread rather than an update.
     */
    @Override // android.view.TextureView.SurfaceTextureListener
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        stopRenderThread();
        startRenderThread(surface, width, height);
    }

    /**
     * stopRenderThread joins the thread, so its EGL surface is destroyed before this returns.
     */
    @Override // android.view.TextureView.SurfaceTextureListener
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopRenderThread();
        // Returning true lets TextureView release the SurfaceTexture once the render thread has
        // stopped using it.
        return true;
    }

    /**
     * textureActiveHeight is assigned right after construction and before start(), so run() can
     * see it from its first line.
     */
    private void startRenderThread(SurfaceTexture surface, int width, int height) {
        this.renderThread = new RenderThread(this, surface);
        this.renderThread.textureActiveHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin);
        // viewPortWidth and viewPortHeight are written after start(), on the UI thread, while
        // run() reads them on the new thread.
        this.renderThread.start();
        if (this.renderThread != null) {
            this.renderThread.viewPortWidth = width;
            this.renderThread.viewPortHeight = height;
        }
    }

    /**
     * isFinished ends the drawFrame loop, and the interrupt wakes the thread from its sleep so it
     * can see the flag. join then waits until finishGL has released the EGL objects.
     */
    private void stopRenderThread() {
        if (this.renderThread != null) {
            this.renderThread.isFinished = true;
            this.renderThread.interrupt();
            try {
                this.renderThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which catching InterruptedException
                // clears.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Owns the EGL context and every GL object; all GL calls in this class run on this thread, in
     * the order run → renderBlurLevels (once) → drawFrame (each wake-up) → finishGL.
     */
    private static class RenderThread extends Thread {
        private static final int BYTES_PER_FLOAT = 4;
        /**
         * Passed to eglCreateContext with the value 2 to request an OpenGL ES 2 context.
         */
        static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
        static final int EGL_OPENGL_ES2_BIT = 4;
        private static final int POSITION_COMPONENT_COUNT = 2;
        private int aPositionLocation;
        private int aTextureCoordinatesLocation;
        private boolean blurLevelsRendered;
        BlurredTitleBarView blurredTitleBarView;
        final float defaultColor = 0.0f;
        Surface ExtmSurface;
        SurfaceTexture ExtmSurfaceTexture;
        private EGL10 mEgl;
        private EGLConfig mEglConfig;
        private EGLContext mEglContext;
        private EGLDisplay mEglDisplay;
        private EGLSurface mEglSurface;
        private GL mGL;
        private int mGlSurfaceTexture;
        /**
         * Row i of offsets pairs with row i of weights: index 0 is the center sample, and each
         * later entry is a pixel distance sampled on both sides. Row 0 gives 3 samples per pass
         * and row 5 gives 9.
         */
        private final double[][] offsets;
        private int progHorizVoidFill;
        private int progPassThrough;
        private int[] progsHoriz;
        private int[] progsVert;
        private int progScaleDown;
        private int progVertVoidFill;
        /**
         * Entries 0..11 hold each level's scaled-down image, and each horizontal pass writes its
         * result back into the same entry. drawFrame shows these textures.
         */
        int[] scaleDownAndHorizPass;
        private int scaleDownAndFinalBufferId;
        private boolean sourceDrawn;
        private int sourceTextureID;
        int textureActiveHeight;
        int textureHeight;
        float[] textureVertices;
        /**
         * Compared with textureVertices, every v coordinate is mirrored (v becomes 1 - v); only
         * the first copy from the external texture uses this order.
         */
        int[] vertPassTextureObjectIds;
        float[] textureVerticesFlip;
        private final FloatBuffer textureDataFlip;
        int textureWidth;
        float[] tableVertices;
        private final SurfaceTexture mSurface;
        private final FloatBuffer textureData;
        private final FloatBuffer vertexData;
        /**
         * In each row, the center weight plus twice the other weights adds up to about 1, so the
         * blur keeps brightness. For row 0: 0.2941 + 2 × 0.3529 ≈ 1.0.
         */
        private final double[][] weights;
        private int uReadPosLocation;
        private int uTexWidthLoc;
        private int viewPortWidth;
        private int viewPortHeight;
        int scaledVPWidth;
        int scaledVPHeight;
        int gapForFill;
        private int verticalBufferId;
        private int uAlphaLocation;
        private int uTexHeightLoc;
        boolean isFinished;

        /**
         * Only builds CPU-side arrays and buffers; no GL call may run here, because the context
         * exists only after initGL runs on this thread.
         */
        RenderThread(BlurredTitleBarView blurredTV, SurfaceTexture surface) {
            this.textureHeight = 1024;
            this.textureWidth = 256;
            // Weights and offsets are turned into GLSL literals by getVertShader and
            // getHorizShader, so the shader sample count is the length of each row.
            this.weights = new double[][]{new double[]{0.29411765933036804d, 0.3529411852359772d}, new double[]{0.227027028799057d, 0.31621623039245605d, 0.07027027010917664d}, new double[]{0.20064856112003326d, 0.3032022714614868d, 0.09647344797849655d}, new double[]{0.17665225267410278d, 0.28103768825531006d, 0.11117973923683167d, 0.01945645548403263d}, new double[]{0.16225287318229675d, 0.2674497961997986d, 0.12258115410804749d, 0.02884262427687645d}, new double[]{0.14958243072032928d, 0.25304362177848816d, 0.1290026307106018d, 0.0373428650200367d, 0.005819667596369982d}};
            this.offsets = new double[][]{new double[]{0.0d, 1.3333333730697632d}, new double[]{0.0d, 1.384615421295166d, 3.230769157409668d}, new double[]{0.0d, 1.4117647409439087d, 3.2941176891326904d}, new double[]{0.0d, 1.4285714626312256d, 3.3333332538604736d, 5.238095283508301d}, new double[]{0.0d, 1.440000057220459d, 3.359999895095825d, 5.28000020980835d}, new double[]{0.0d, 1.4482758045196533d, 3.379310369491577d, 5.310344696044922d, 7.241379261016846d}};
            this.progsVert = new int[this.weights.length];
            this.progsHoriz = new int[this.weights.length];
            this.scaleDownAndHorizPass = new int[12];
            this.vertPassTextureObjectIds = new int[12];
            // Two triangles covering the whole clip space, written as x,y pairs; drawFrame
            // rewrites this array to show or hide the quad.
            this.tableVertices = new float[]{-1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
            this.textureVertices = new float[]{0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f};
            this.textureVerticesFlip = new float[]{0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f};
            // GL reads vertex data from direct, native-order buffers, so each float array is
            // copied into one, and the position is then reset to 0 so GL reads from the start.
            this.vertexData = ByteBuffer.allocateDirect(this.tableVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.textureData = ByteBuffer.allocateDirect(this.textureVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.textureDataFlip = ByteBuffer.allocateDirect(this.textureVerticesFlip.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            this.mSurface = surface;
            this.blurredTitleBarView = blurredTV;
            this.vertexData.put(this.tableVertices);
            this.vertexData.position(0);
            this.textureData.put(this.textureVertices);
            this.textureData.position(0);
            this.textureDataFlip.put(this.textureVerticesFlip);
            this.textureDataFlip.position(0);
        }

        /**
         * The order matters: the context must be current before GL queries, the texture size
         * depends on the viewport, and the external Surface must exist before the source view is
         * asked to draw.
         */
        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            setName("BlurredTitleBarView");
            initGL();
            checkGlError("setup 1.0");
            int[] arrMaxTexSize = new int[1];
            // The queried limit in arrMaxTexSize caps which size bucket may be chosen.
            GLES20.glGetIntegerv(3379, arrMaxTexSize, 0);
            checkGlError("setup 1.1");
            // Picks the smallest power-of-two width at or above the viewport width, with height
            // always one quarter of it. For example, width 1080 gives 2048×512. If no bucket fits,
            // the constructor's 256×1024 stays.
            if (this.viewPortWidth <= arrMaxTexSize[0] && this.viewPortWidth <= 256) {
                this.textureWidth = 256;
                this.textureHeight = 64;
            } else if (this.viewPortWidth <= arrMaxTexSize[0] && this.viewPortWidth <= 512) {
                this.textureWidth = 512;
                this.textureHeight = 128;
            } else if (this.viewPortWidth <= arrMaxTexSize[0] && this.viewPortWidth <= 1024) {
                this.textureWidth = 1024;
                this.textureHeight = 256;
            } else if (this.viewPortWidth <= arrMaxTexSize[0] && this.viewPortWidth <= 2048) {
                this.textureWidth = 2048;
                this.textureHeight = 512;
            } else if (this.viewPortWidth <= arrMaxTexSize[0] && this.viewPortWidth <= 4096) {
                this.textureWidth = 4096;
                this.textureHeight = 1024;
            } else if (this.viewPortWidth <= arrMaxTexSize[0] && this.viewPortWidth <= 8192) {
                this.textureWidth = 8192;
                this.textureHeight = 2048;
            }
            // Clears any Surface left from before, so the new one is the only one.
            releaseSurface();
            // The external texture needs the current GL context, which initGL has just made
            // current.
            this.mGlSurfaceTexture = BlurredTitleBarView.createExtTexture();
            if (this.mGlSurfaceTexture > 0) {
                this.ExtmSurfaceTexture = new SurfaceTexture(this.mGlSurfaceTexture);
                // Matching the buffer size to the viewport makes the Canvas from lockCanvas the
                // same size as this view.
                this.ExtmSurfaceTexture.setDefaultBufferSize(this.viewPortWidth, this.viewPortHeight);
                this.ExtmSurface = new Surface(this.ExtmSurfaceTexture);
            }
            checkGlError("setup 1.2");
            // Forces the source view to redraw on the UI thread; its draw goes through
            // onDrawViewBegin/onDrawViewEnd, which sets sourceDrawn and starts the blur build.
            if (this.blurredTitleBarView.sourceImageView != null) {
                this.blurredTitleBarView.sourceImageView.needsRedraw = true;
                this.blurredTitleBarView.getHandler().post(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        if (RenderThread.this.blurredTitleBarView != null) {
                            View imageView = RenderThread.this.blurredTitleBarView.sourceImageView;
                            if (imageView != null) {
                                imageView.invalidate();
                            }
                        }
                    }
                });
            }
            // Each drawFrame call blocks until interrupted, so this loop turns once per wake-up,
            // not continuously.
            while (!this.isFinished) {
                drawFrame();
            }
            // Runs after any exit from the loop, including one caused by a GL or EGL error flag.
            finishGL();
        }

        /**
         * Runs at most once per render thread. It builds all twelve levels from the first source
         * frame and then frees the intermediate textures, so later frames only sample the finished
         * levels.
         */
        private void renderBlurLevels() {
            // Returns without setting blurLevelsRendered, so the next drawFrame tries again once
            // the viewport size is known.
            if (this.viewPortWidth == 0 || this.viewPortHeight == 0) {
                return;
            }
            // Name 0 is the source texture, names 1..12 are the scaleDownAndHorizPass targets, and
            // names 13..24 are the vertical-pass targets. For example, level 0 uses names 1 and
            // 13.
            int[] generatedTextureNames = new int[25];
            GLES20.glGenTextures(25, generatedTextureNames, 0);
            checkGlError("setup 2.0");
            this.sourceTextureID = generatedTextureNames[0];
            int i = 0;
            while (i < this.blurredTitleBarView.blurLevels.length) {
                BlurLevel level = this.blurredTitleBarView.blurLevels[i];
                // Level size is the viewport size times the scale, rounded. For example, 1080×200
                // at scale 0.317 gives 342×63.
                level.width = Math.round(this.viewPortWidth * level.scale);
                level.height = Math.round(this.viewPortHeight * level.scale);
                int i2 = i + 1;
                this.scaleDownAndHorizPass[i] = generatedTextureNames[i2];
                GLES20.glBindTexture(3553, this.scaleDownAndHorizPass[i]);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                // Passing null allocates storage of the level's size without uploading pixels; the
                // scale-down pass fills it later.
                GLES20.glTexImage2D(3553, 0, 6407, level.width, level.height, 0, 6407, 5121, null);
                GLES20.glBindTexture(3553, 0);
                // Offset by 13 to skip the source name and the twelve scale-down names.
                this.vertPassTextureObjectIds[i] = generatedTextureNames[i + 13];
                GLES20.glBindTexture(3553, this.vertPassTextureObjectIds[i]);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                GLES20.glTexImage2D(3553, 0, 6407, level.width, level.height, 0, 6407, 5121, null);
                GLES20.glBindTexture(3553, 0);
                i = i2;
            }
            checkGlError("setup 2.1");
            try {
                GLES20.glBindTexture(3553, this.sourceTextureID);
                GLES20.glTexParameteri(3553, 10241, 9987);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameteri(3553, 10242, 33071);
                GLES20.glTexParameteri(3553, 10243, 33071);
                // The source texture uses the full power-of-two size chosen in run(), not the
                // viewport size. This leaves unused area that the void-fill passes cover later.
                GLES20.glTexImage2D(3553, 0, 6407, this.textureWidth, this.textureHeight, 0, 6407, 5121, null);
                GLES20.glBindTexture(3553, 0);
            } catch (Exception e) {
            }
            checkGlError("setup 2.2");
            // Two framebuffers are reused for every pass; they are switched between targets by
            // attaching different textures.
            int[] generatedBufferNames = new int[2];
            GLES20.glGenFramebuffers(2, generatedBufferNames, 0);
            checkGlError("setup 2.3");
            this.verticalBufferId = generatedBufferNames[0];
            this.scaleDownAndFinalBufferId = generatedBufferNames[1];
            String vertexShaderSource = "attribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    v_UV = a_TextureCoordinates;\n    gl_Position = a_Position;\n}";
            // One vertex shader passes the UV through and is linked into every program below.
            int vertexShader = Graphics.compileVertexShader(vertexShaderSource);
            checkGlError("setup 3.0");
            // Builds one vertical and one horizontal program per weights row; BlurLevel.prog
            // indexes into these arrays.
            compileBlurShaders(vertexShader);
            checkGlError("setup 3.1");
            this.uTexHeightLoc = GLES20.glGetUniformLocation(this.progsVert[0], "u_tex_height");
            checkGlError("setup 3.2");
            this.uTexWidthLoc = GLES20.glGetUniformLocation(this.progsHoriz[0], "u_tex_width");
            checkGlError("setup 3.3");
            // Copies the external texture as-is and forces alpha to 1.
            String fragShader = "#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES u_Image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 c = texture2D(u_Image, v_UV);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
            int fragmentShader = Graphics.compileFragmentShader(fragShader);
            checkGlError("setup 3.4");
            this.progPassThrough = Graphics.linkProgram(vertexShader, fragmentShader);
            checkGlError("setup 3.5");
            String fragmentShaderSource2 = "precision highp float;\n\nuniform sampler2D image;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 c = texture2D(image, v_UV);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
            int fragmentShader2 = Graphics.compileFragmentShader(fragmentShaderSource2);
            checkGlError("setup 3.6");
            this.progScaleDown = Graphics.linkProgram(vertexShader, fragmentShader2);
            checkGlError("setup 3.7");
            // Samples a single fixed row of the external texture, given by u_readpos, stretching
            // it over the whole target.
            String fragmentShaderSource3 = "#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(v_UV.x, u_readpos);\n    vec4 c = texture2D(image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
            int fragmentShader3 = Graphics.compileFragmentShader(fragmentShaderSource3);
            checkGlError("setup 3.8");
            this.progVertVoidFill = Graphics.linkProgram(vertexShader, fragmentShader3);
            checkGlError("setup 3.9");
            // Same as the previous shader but fixes a column instead of a row.
            String fragmentShaderSource4 = "#extension GL_OES_EGL_image_external : require\n\nprecision highp float;\n\nuniform samplerExternalOES image;\nvarying vec2 v_UV;\nuniform float u_readpos;\nvoid main()\n{\n    vec2 coords = vec2(u_readpos, v_UV.y);\n    vec4 c = texture2D(image, coords);\n    gl_FragColor = vec4(c.rgb, 1.0);\n}";
            int fragmentShader4 = Graphics.compileFragmentShader(fragmentShaderSource4);
            checkGlError("setup 4.0");
            this.progHorizVoidFill = Graphics.linkProgram(vertexShader, fragmentShader4);
            checkGlError("setup 4.1");
            this.aPositionLocation = GLES20.glGetAttribLocation(this.progsVert[1], "a_Position");
            checkGlError("setup 4.2");
            this.aTextureCoordinatesLocation = GLES20.glGetAttribLocation(this.progsVert[1], "a_TextureCoordinates");
            checkGlError("setup 4.3");
            GLES20.glVertexAttribPointer(this.aPositionLocation, 2, 5126, false, 0, this.vertexData);
            checkGlError("setup 4.4");
            GLES20.glEnableVertexAttribArray(this.aPositionLocation);
            checkGlError("setup 4.5");
            this.uReadPosLocation = GLES20.glGetUniformLocation(this.progVertVoidFill, "u_readpos");
            checkGlError("setup 4.6");
            this.aPositionLocation = GLES20.glGetAttribLocation(this.progPassThrough, "a_Position");
            checkGlError("setup 4.7");
            this.uAlphaLocation = GLES20.glGetUniformLocation(this.progScaleDown, "u_visible");
            checkGlError("setup 4.8");
            GLES20.glVertexAttribPointer(this.aPositionLocation, 2, 5126, false, 0, this.vertexData);
            checkGlError("setup 4.9");
            GLES20.glEnableVertexAttribArray(this.aPositionLocation);
            checkGlError("setup 5.0");
            try {
                // Latches the frame that onDrawViewEnd posted to ExtmSurface into the external
                // texture, so the draw below sees the source content.
                synchronized (this) {
                    this.ExtmSurfaceTexture.updateTexImage();
                }
            } catch (Exception e2) {
            }
            checkCurrent();
            // The flipped coordinates are bound only for this first copy from the external
            // texture.
            GLES20.glVertexAttribPointer(this.aTextureCoordinatesLocation, 2, 5126, false, 0, this.textureDataFlip);
            checkGlError("setup 6.0");
            GLES20.glEnableVertexAttribArray(this.aTextureCoordinatesLocation);
            checkGlError("setup 6.1");
            GLES20.glBindTexture(36197, this.mGlSurfaceTexture);
            checkGlError("setup 6.2");
            GLES20.glActiveTexture(33984);
            checkGlError("setup 6.3");
            GLES20.glBindFramebuffer(36160, this.verticalBufferId);
            checkGlError("setup 6.4");
            // The copy lands in the top viewPortHeight rows of the source texture. For example,
            // with a 512-row texture and a 200-pixel view, these are rows 312..511.
            GLES20.glViewport(0, this.textureHeight - this.viewPortHeight, this.viewPortWidth, this.viewPortHeight);
            checkGlError("setup 6.5");
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.sourceTextureID, 0);
            checkGlError("setup 6.6");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            checkGlError("setup 6.7");
            GLES20.glClear(16384);
            checkGlError("setup 6.8");
            GLES20.glUseProgram(this.progPassThrough);
            checkGlError("setup 6.9");
            // Six vertices make the two triangles of the full quad; every pass in this class draws
            // this way.
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("setup 7.0");
            // Fills the texture area to the right of the copied image and then the area below it
            // with edge pixels. Without this, the mipmap and linear sampling in drawScaleDown
            // would blend the cleared color into the image edges.
            drawHorizVoidFill();
            drawVertVoidFill();
            // Each level starts again from the full-resolution source, not from the previous
            // level, so the levels do not depend on each other.
            for (int i3 = 0; i3 < this.blurredTitleBarView.blurLevels.length; i3++) {
                BlurLevel level2 = this.blurredTitleBarView.blurLevels[i3];
                this.gapForFill = (level2.prog + 1) * 4;
                drawScaleDown(i3, level2);
                checkGlError("setup 9.0");
                drawVertPass(i3, level2);
                drawHorizPass(i3, level2);
                // Each extra pass runs another vertical-then-horizontal round on the same pair of
                // textures, so the result again ends in scaleDownAndHorizPass[i3].
                for (int i4 = 0; i4 < level2.extraPasses; i4++) {
                    drawVertPass(i3, level2);
                    drawHorizPass(i3, level2);
                }
            }
            // Must run before framebuffer bindings change, because it reads pixels from whatever
            // the last horizontal pass left bound: the level-11 result.
            setCompanionViewBitmap();
            // Only the textures drawFrame samples later survive; the scaleDownAndHorizPass
            // textures are kept.
            GLES20.glDeleteTextures(12, this.vertPassTextureObjectIds, 0);
            GLES20.glDeleteTextures(1, generatedTextureNames, 0);
            GLES20.glDeleteTextures(1, new int[]{this.mGlSurfaceTexture}, 0);
            GLES20.glFlush();
            // Together with sourceDrawn, this switches drawFrame into display-only mode for the
            // rest of the thread's life.
            this.blurLevelsRendered = true;
        }

        /**
         * Uses scaledVPWidth and scaledVPHeight, which the last drawScaleDown call set, so the
         * bitmap has the strongest level's size.
         */
        private void setCompanionViewBitmap() {
            if (this.blurredTitleBarView.companionImageView == null) {
                return;
            }
            int texture_width = this.scaledVPWidth;
            int texture_height = this.scaledVPHeight;
            int arrLength = texture_width * texture_height;
            ByteBuffer buf = ByteBuffer.allocateDirect(arrLength * 4);
            buf.order(ByteOrder.nativeOrder());
            // Reads four bytes per pixel from the currently bound framebuffer into a native-order
            // buffer, so each int holds one pixel.
            GLES20.glReadPixels(0, 0, texture_width, texture_height, 6408, 5121, buf);
            int[] pixelsA = new int[arrLength];
            buf.asIntBuffer().get(pixelsA);
            // swap the red and blue channels of each pixel
            for (int i = 0; i < arrLength; i++) {
                // Bytes 3 and 1 stay in place while bytes 0 and 2 trade places. For example,
                // 0x11443322 comes from 0x11223344.
                pixelsA[i] = (pixelsA[i] & (-16711936)) | ((pixelsA[i] & 255) << 16) | ((pixelsA[i] & 16711680) >> 16);
            }
            final Bitmap bmp = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);
            // Starts at the last row and uses a negative stride, so rows are written in reverse
            // order. glReadPixels returns the bottom row first, so this turns the image the right
            // way up.
            bmp.setPixels(pixelsA, arrLength - texture_width, -texture_width, 0, 0, texture_width, texture_height);
            // The ImageView must be changed on the UI thread; the Bitmap is handed over as a final
            // local.
            this.blurredTitleBarView.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    RenderThread.this.blurredTitleBarView.companionImageView.setImageBitmap(bmp);
                }
            });
        }

        /**
         * Each program reuses the shared vertex shader vs; progsVert[i] and progsHoriz[i] share
         * weights and offsets row i.
         */
        private void compileBlurShaders(int vs) {
            for (int i = 0; i < this.progsVert.length; i++) {
                String shaderSrc = getVertShader(this.weights[i], this.offsets[i]);
                int fs = Graphics.compileFragmentShader(shaderSrc);
                this.progsVert[i] = Graphics.linkProgram(vs, fs);
                String shaderSrc2 = getHorizShader(this.weights[i], this.offsets[i]);
                int fs2 = Graphics.compileFragmentShader(shaderSrc2);
                this.progsHoriz[i] = Graphics.linkProgram(vs, fs2);
            }
        }

        /**
         * Locale.US keeps the decimal point a dot; in locales that use a comma, the generated GLSL
         * would not compile.
         */
        private String frmFloat(double v) {
            return String.format(Locale.US, "%.16f", Double.valueOf(v));
        }

        /**
         * Builds a fragment shader that adds the center sample and symmetric pairs above and below
         * it. Offsets are in pixels and are divided by u_tex_height to become UV distances.
         */
        private String getVertShader(double[] weightsArr, double[] offsetsArr) {
            String shader = "precision highp float;\n\nuniform sampler2D image;\nuniform float u_tex_height;\nvarying vec2 v_UV;\nvoid main()\n{\n    vec4 color = texture2D(image, v_UV) * " + frmFloat(weightsArr[0]) + ";\n";
            for (int i = 1; i < weightsArr.length; i++) {
                // The first tap declares offset and later taps assign it, because declaring it
                // twice in one GLSL scope would not compile.
                if (i == 1) {
                    shader = shader + "\n    float offset = " + frmFloat(offsetsArr[i]) + " / u_tex_height;\n\n";
                } else {
                    shader = shader + "\n    offset = " + frmFloat(offsetsArr[i]) + " / u_tex_height;\n\n";
                }
                shader = (shader + "    color += texture2D(image, v_UV + vec2(0.0, offset)) * " + frmFloat(weightsArr[i]) + ";\n") + "    color += texture2D(image, v_UV - vec2(0.0, offset)) * " + frmFloat(weightsArr[i]) + ";\n";
            }
            return shader + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
        }

        /**
         * Mirror of getVertShader along x, dividing offsets by u_tex_width instead.
         */
        private String getHorizShader(double[] weightsArr, double[] offsetsArr) {
            String shader = "precision highp float;\n\nuniform sampler2D image;\nuniform float u_tex_width;\nvarying vec2 v_UV;\n\nvoid main()\n{\n    vec4 color = texture2D(image, v_UV) * " + frmFloat(weightsArr[0]) + ";\n";
            for (int i = 1; i < weightsArr.length; i++) {
                if (i == 1) {
                    shader = shader + "\n    float offset = " + frmFloat(offsetsArr[i]) + " / u_tex_width;\n\n";
                } else {
                    shader = shader + "\n    offset = " + frmFloat(offsetsArr[i]) + " / u_tex_width;\n\n";
                }
                shader = (shader + "\n    color += texture2D(image, v_UV + vec2(offset, 0.0)) * " + frmFloat(weightsArr[i]) + ";\n") + "    color += texture2D(image, v_UV - vec2(offset, 0.0)) * " + frmFloat(weightsArr[i]) + ";\n";
            }
            return shader + "\n    gl_FragColor = vec4(color.rgb, 1.0);\n}";
        }

        /**
         * Builds a quad whose UVs cover coordsWActive×coordsHActive pixels, measured down from
         * textureVStart. For example, 1080×200 in a 2048×512 texture with textureActiveHeightPar 0
         * covers u 0..0.527 and v 0.609..1.
         */
        private void setTextureUVCoords(int coordsWActive, int coordsHActive, int textureActiveHeightPar) {
            float textureVStart = 1.0f;
            // A nonzero active height moves the start down from the v=1 edge by that many texture
            // rows.
            if (textureActiveHeightPar != 0) {
                textureVStart = 1.0f - ((float) textureActiveHeightPar / this.textureHeight);
            }
            this.textureVertices = new float[]{0.0f, textureVStart - ((float) coordsHActive / this.textureHeight), (float) coordsWActive / this.textureWidth, textureVStart, 0.0f, textureVStart, 0.0f, textureVStart - ((float) coordsHActive / this.textureHeight), (float) coordsWActive / this.textureWidth, textureVStart - ((float) coordsHActive / this.textureHeight), (float) coordsWActive / this.textureWidth, textureVStart};
            this.textureData.clear();
            this.textureData.put(this.textureVertices);
            this.textureData.position(0);
        }

        /**
         * Builds the levels on the first wake-up that sees sourceDrawn, then redraws the active
         * level on every wake-up after that. Each call ends by sleeping until another thread
         * interrupts it.
         */
        private void drawFrame() {
            checkCurrent();
            if (this.sourceDrawn && !this.blurLevelsRendered) {
                renderBlurLevels();
            }
            // Nothing is drawn until a source frame has arrived and the levels exist, so the view
            // stays empty until then.
            if (this.sourceDrawn && this.blurLevelsRendered) {
                // A quad with all twelve coordinates at 0 rasterizes no pixels, so the clear color
                // alone is presented.
                if (this.blurredTitleBarView.isInvisible) {
                    this.tableVertices = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                } else {
                    this.tableVertices = new float[]{-1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f};
                }
                this.vertexData.clear();
                this.vertexData.put(this.tableVertices);
                this.vertexData.position(0);
                GLES20.glVertexAttribPointer(this.aPositionLocation, 2, 5126, false, 0, this.vertexData);
                GLES20.glEnableVertexAttribArray(this.aPositionLocation);
                // activeLevel is read from the view on every frame, so setBlurLevel takes effect
                // at the next wake-up.
                GLES20.glBindTexture(3553, this.scaleDownAndHorizPass[this.blurredTitleBarView.activeLevel]);
                GLES20.glBindFramebuffer(36160, 0);
                GLES20.glViewport(0, 0, this.viewPortWidth, this.viewPortHeight);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GLES20.glClear(16384);
                GLES20.glUseProgram(this.progScaleDown);
                GLES20.glDrawArrays(4, 0, 6);
                // A failed swap ends the loop, since the window surface can no longer be presented
                // to.
                if (!this.mEgl.eglSwapBuffers(this.mEglDisplay, this.mEglSurface)) {
                    this.isFinished = true;
                }
            }
            checkEglError();
            try {
                // The sleep never times out in practice; the thread only continues when
                // setBlurLevel, setInvisible, onDrawViewEnd or stopRenderThread interrupts it.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Still draws into the source texture, covering the columns from viewPortWidth to
         * textureWidth over the rows the copied image occupies.
         */
        private void drawHorizVoidFill() {
            GLES20.glViewport(this.viewPortWidth, this.textureHeight - this.viewPortHeight, this.textureWidth - this.viewPortWidth, this.viewPortHeight);
            checkGlError("setup HorizVoidFill 1");
            GLES20.glUseProgram(this.progHorizVoidFill);
            checkGlError("setup HorizVoidFill 2");
            // The read position is half a pixel in from the edge, so it samples the center of the
            // last column. For width 1080, this is 1 - 1/2160 ≈ 0.99954.
            GLES20.glUniform1f(this.uReadPosLocation, 1.0f - ((1.0f / this.viewPortWidth) / 2.0f));
            checkGlError("setup HorizVoidFill 3");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("setup HorizVoidFill 4");
        }

        /**
         * Covers the rows below the copied image, across the image's width only.
         */
        private void drawVertVoidFill() {
            GLES20.glViewport(0, 0, this.viewPortWidth, this.textureHeight - this.viewPortHeight);
            checkGlError("setup VertVoidFill 1");
            GLES20.glUseProgram(this.progVertVoidFill);
            checkGlError("setup VertVoidFill 2");
            // Same half-pixel rule using the viewport height. For height 200, this gives 1 - 1/400
            // = 0.9975.
            GLES20.glUniform1f(this.uReadPosLocation, 1.0f - ((1.0f / this.viewPortHeight) / 2.0f));
            checkGlError("setup VertVoidFill 3");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("setup VertVoidFill 4");
        }

        /**
         * Renders the viewport-sized area of the source texture into level pI's target at the
         * level's size; mipmaps allow large reductions without skipping pixels.
         */
        private void drawScaleDown(int pI, BlurLevel level) {
            this.scaledVPWidth = Math.round(this.viewPortWidth * level.scale);
            this.scaledVPHeight = Math.round(this.viewPortHeight * level.scale);
            // Passing 0 makes the UVs start at the v=1 edge, where run() placed the copied image.
            setTextureUVCoords(this.viewPortWidth, this.viewPortHeight, 0);
            checkGlError("drawScaleDown 1");
            GLES20.glVertexAttribPointer(this.aTextureCoordinatesLocation, 2, 5126, false, 0, this.textureData);
            checkGlError("drawScaleDown 2");
            GLES20.glEnableVertexAttribArray(this.aTextureCoordinatesLocation);
            checkGlError("drawScaleDown 3");
            GLES20.glBindTexture(3553, this.sourceTextureID);
            checkGlError("drawScaleDown 4");
            // The source texture is not changed between levels, so mipmaps are rebuilt each time
            // here over the same data.
            GLES20.glGenerateMipmap(3553);
            checkGlError("drawScaleDown 5");
            GLES20.glBindFramebuffer(36160, this.scaleDownAndFinalBufferId);
            checkGlError("drawScaleDown 6");
            GLES20.glViewport(0, 0, level.width, level.height);
            checkGlError("drawScaleDown 7");
            // Attaching this level's texture to the shared framebuffer makes it the draw target;
            // the next pass attaches a different one.
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.scaleDownAndHorizPass[pI], 0);
            checkGlError("drawScaleDown 8");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            checkGlError("drawScaleDown 9");
            GLES20.glClear(16384);
            checkGlError("drawScaleDown 10");
            GLES20.glUseProgram(this.progScaleDown);
            checkGlError("drawScaleDown 11");
            GLES20.glDrawArrays(4, 0, 6);
            checkGlError("drawScaleDown 12");
        }

        /**
         * Reads the scaled-down image from scaleDownAndHorizPass[pI] and writes the vertical blur
         * into vertPassTextureObjectIds[pI]. It resets the UVs to the full 0..1 range, because the
         * level texture has no unused area.
         */
        private void drawVertPass(int pI, BlurLevel level) {
            this.textureVertices = new float[]{0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f};
            this.textureData.clear();
            this.textureData.put(this.textureVertices);
            this.textureData.position(0);
            GLES20.glVertexAttribPointer(this.aTextureCoordinatesLocation, 2, 5126, false, 0, this.textureData);
            GLES20.glEnableVertexAttribArray(this.aTextureCoordinatesLocation);
            // Sampling and writing must use different textures, which is why each level has a
            // separate vertical-pass texture.
            GLES20.glBindTexture(3553, this.scaleDownAndHorizPass[pI]);
            GLES20.glBindFramebuffer(36160, this.verticalBufferId);
            GLES20.glViewport(0, 0, level.width, level.height);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.vertPassTextureObjectIds[pI], 0);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(16384);
            // Uses level.height as u_tex_height, so shader offsets are measured in the level's own
            // pixels.
            GLES20.glUseProgram(this.progsVert[level.prog]);
            GLES20.glUniform1f(this.uTexHeightLoc, level.height);
            GLES20.glDrawArrays(4, 0, 6);
        }

        /**
         * Relies on the UV buffer set by drawVertPass just before it, and writes the result back
         * into scaleDownAndHorizPass[pI].
         */
        private void drawHorizPass(int pI, BlurLevel level) {
            GLES20.glBindTexture(3553, this.vertPassTextureObjectIds[pI]);
            GLES20.glBindFramebuffer(36160, this.scaleDownAndFinalBufferId);
            GLES20.glViewport(0, 0, level.width, level.height);
            // Attaching over the texture that drawVertPass read completes the round, so the final
            // result for each level is always in this texture.
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.scaleDownAndHorizPass[pI], 0);
            GLES20.glUseProgram(this.progsHoriz[level.prog]);
            GLES20.glUniform1f(this.uTexWidthLoc, level.width);
            GLES20.glDrawArrays(4, 0, 6);
        }

        /**
         * Releases both objects when present and nulls them, so calling this twice is harmless.
         */
        public void releaseSurface() {
            if (this.ExtmSurface != null) {
                this.ExtmSurface.release();
            }
            if (this.ExtmSurfaceTexture != null) {
                this.ExtmSurfaceTexture.release();
            }
            this.ExtmSurface = null;
            this.ExtmSurfaceTexture = null;
        }

        /**
         * Any value other than 12288 is treated as an error: it is logged, the view is changed on
         * the UI thread, and the render loop ends.
         */
        private void checkEglError() {
            int error = this.mEgl.eglGetError();
            if (error != 12288) {
                Logger.TDLogE(this, "EGL error = 0x" + Integer.toHexString(error));
                setError();
                this.isFinished = true;
            }
        }

        /**
         * Any nonzero GL error has the same effect as an EGL error; the op label is accepted but
         * not used in the log.
         */
        private void checkGlError(String op) {
            int error = GLES20.glGetError();
            if (error != 0) {
                Logger.TDLogE(this, "GL error = 0x" + Integer.toHexString(error));
                setError();
                this.isFinished = true;
            }
        }

        /**
         * The view may only be changed on the UI thread, so the visibility change is posted
         * through the view's Handler.
         */
        private void setError() {
            this.blurredTitleBarView.getHandler().post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    RenderThread.this.blurredTitleBarView.setVisibility(4);
                }
            });
        }

        /**
         * The context is made non-current before it and the surface are destroyed.
         */
        private void finishGL() {
            releaseSurface();
            this.mEgl.eglMakeCurrent(this.mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            this.mEgl.eglDestroyContext(this.mEglDisplay, this.mEglContext);
            this.mEgl.eglDestroySurface(this.mEglDisplay, this.mEglSurface);
        }

        /**
         * Makes this thread's context and surface current again if either has changed; if that
         * fails, the loop ends.
         */
        private void checkCurrent() {
            if (!this.mEglContext.equals(this.mEgl.eglGetCurrentContext()) || !this.mEglSurface.equals(this.mEgl.eglGetCurrentSurface(12377))) {
                if (!this.mEgl.eglMakeCurrent(this.mEglDisplay, this.mEglSurface, this.mEglSurface, this.mEglContext)) {
                    this.isFinished = true;
                }
            }
        }

        /**
         * Each failure sets isFinished and lets the rest of the method continue, so the loop in
         * run() will not start.
         */
        private void initGL() {
            this.mEgl = (EGL10) EGLContext.getEGL();
            this.mEglDisplay = this.mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (this.mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                this.isFinished = true;
            }
            int[] curGlVersion = new int[2];
            if (!this.mEgl.eglInitialize(this.mEglDisplay, curGlVersion)) {
                this.isFinished = true;
            }
            this.mEglConfig = chooseEglConfig();
            if (this.mEglConfig == null) {
                this.isFinished = true;
            }
            this.mEglContext = createContext(this.mEgl, this.mEglDisplay, this.mEglConfig);
            this.mEglSurface = this.mEgl.eglCreateWindowSurface(this.mEglDisplay, this.mEglConfig, this.mSurface, null);
            EGLSurface eGLSurface = this.mEglSurface;
            if (eGLSurface == null || eGLSurface == EGL10.EGL_NO_SURFACE) {
                int error = this.mEgl.eglGetError();
                // Error 12299 is logged and returns before eglMakeCurrent and mGL are set, without
                // posting setError, so the view keeps its visibility.
                if (error == 12299) {
                    Logger.TDLogE(this, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                    return;
                }
                Logger.TDLogE(this, "createWindowSurface failed " + GLUtils.getEGLErrorString(error));
                setError();
                this.isFinished = true;
            }
            if (!this.mEgl.eglMakeCurrent(this.mEglDisplay, this.mEglSurface, this.mEglSurface, this.mEglContext)) {
                Logger.TDLogE(this, "eglMakeCurrent failed " + GLUtils.getEGLErrorString(this.mEgl.eglGetError()));
                setError();
                this.isFinished = true;
            }
            this.mGL = this.mEglContext.getGL();
        }

        /**
         * The attribute list requests context client version 2 for the OpenGL ES 2 calls made
         * through GLES20.
         */
        EGLContext createContext(EGL10 pEglPU, EGLDisplay pEglDisplay, EGLConfig pEglConfig) {
            return pEglPU.eglCreateContext(pEglDisplay, pEglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, 12344});
        }

        /**
         * Asks for at most one matching config and returns null when the call fails or none match.
         */
        private EGLConfig chooseEglConfig() {
            int[] configsCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = getConfig();
            // configsCount receives how many configs matched; only configs[0] can be filled,
            // because the array length and limit are 1.
            if (!this.mEgl.eglChooseConfig(this.mEglDisplay, configSpec, configs, 1, configsCount)) {
                Logger.TDLogE(this, "eglChooseConfig failed " + GLUtils.getEGLErrorString(this.mEgl.eglGetError()));
                return null;
            } else if (configsCount[0] > 0) {
                return configs[0];
            } else {
                return null;
            }
        }

        /**
         * Attribute/value pairs as eglChooseConfig expects, with the final single value ending the
         * list.
         */
        private int[] getConfig() {
            return new int[]{12352, 4, 12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 0, 12326, 0, 12344};
        }

        /**
         * Sets only the flag; without an interrupt, the thread keeps sleeping in drawFrame.
         */
        void finish() {
            this.isFinished = true;
        }
    }

    /**
     * The second half of the draw pair: posts the drawn Canvas to the external Surface, marks the
     * source as drawn, and wakes the thread to build or redraw.
     */
    public void onDrawViewEnd() {
        if (this.mSurfaceCanvas != null) {
            // sourceDrawn is set before the interrupt, so the woken thread sees it and runs
            // renderBlurLevels.
            this.renderThread.sourceDrawn = true;
            this.renderThread.ExtmSurface.unlockCanvasAndPost(this.mSurfaceCanvas);
            this.renderThread.interrupt();
        }
        this.mSurfaceCanvas = null;
    }

    /**
     * Returns a Canvas that draws into the render thread's external Surface, or null when there is
     * no thread or Surface yet, or locking fails. The caller must pair a non-null result with
     * onDrawViewEnd.
     */
    public Canvas onDrawViewBegin() {
        this.mSurfaceCanvas = null;
        RenderThread renderThread = this.renderThread;
        // ExtmSurface is created on the render thread during run(), so it stays null until setup
        // reaches that point.
        if (renderThread != null && renderThread.ExtmSurface != null) {
            try {
                this.mSurfaceCanvas = this.renderThread.ExtmSurface.lockCanvas(null);
            } catch (Exception e) {
                Logger.TDLogE(this, "error while rendering view to gl: " + e);
                this.renderThread.setError();
            }
        }
        return this.mSurfaceCanvas;
    }

    /**
     * Creates the texture that backs ExtmSurfaceTexture. It must run on a thread whose GL context
     * is current, which is why run() calls it only after initGL.
     */
    private static int createExtTexture() {
        int[] mGlSurfaceTextureA = new int[1];
        GLES20.glActiveTexture(33984);
        GLES20.glGenTextures(1, mGlSurfaceTextureA, 0);
        GLES20.glBindTexture(36197, 0);
        int mGlSurfaceTexture = mGlSurfaceTextureA[0];
        GLES20.glBindTexture(36197, mGlSurfaceTexture);
        GLES20.glTexParameterf(36197, 10241, 9729.0f);
        GLES20.glTexParameterf(36197, 10240, 9729.0f);
        GLES20.glTexParameteri(36197, 10242, 33071);
        GLES20.glTexParameteri(36197, 10243, 33071);
        return mGlSurfaceTexture;
    }

    /**
     * Reports false when no render thread exists, so a view whose surface has not appeared yet
     * does not count as finished.
     */
    public boolean isFinished() {
        RenderThread renderThread = this.renderThread;
        return renderThread != null && renderThread.isFinished;
    }

    /**
     * Ignores out-of-range levels and repeats of the current level; for example, 12 is ignored
     * because the maximum index is 11. Any accepted change also makes the view visible again.
     */
    public void setBlurLevel(int pLevel) {
        if (pLevel >= 0 && pLevel <= this.blurLevels.length - 1 && pLevel != this.activeLevel) {
            this.activeLevel = pLevel;
            this.isInvisible = false;
            Thread rT = this.renderThread;
            if (rT != null) {
                rT.interrupt();
            }
        }
    }

    /**
     * May be set before or after the levels are rendered, but the bitmap is only produced during
     * renderBlurLevels.
     */
    public void setCompanionImageView(ImageView pImageView) {
        this.companionImageView = pImageView;
    }
}
