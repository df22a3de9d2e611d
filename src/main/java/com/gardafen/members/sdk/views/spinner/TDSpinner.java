/*
 * Draws and animates a six-ball mark by morphing each ball between two Bezier outlines loaded from
 * an asset. setPathsData reads the asset into the static spinnerData, and init calls it when fewer
 * than 12 outlines are present; outlines are used in pairs (0/1, 2/3 … 10/11), one pair per ball.
 * start runs a 1250 ms spin-in and launches the zoom and shape-morph animators part way through.
 * Each animator writes shared fields (rAngle, rAngleCC, dist, scale, shapePhase) and posts
 * redrawRunnable, so setShapes rebuilds every path on the main thread through setTransformMatrix
 * and setShape. Subclasses override getLocalScale, postTranslateMatrix and setCurrentBlendedColor
 * to reuse this drawing pipeline.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.gardafen.math.UtilsKt;
import com.gardafen.members.sdk.utils.ColorUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The animated TD loading spinner view.
 * The spinner is drawn with PathViews. There are six PathView variables: ball0, ball1, ... ball5
 * that represent the six circular balls that make up the TD mark.
 * <p>
 * The animation is performed by transforming these six PathViews.
 */
public class TDSpinner extends FrameLayout {
    /**
     * Static, so every instance shares one copy. It holds one entry per outline in the asset, and
     * start and setShapes need at least 12. Each entry is a one-element list wrapping that
     * outline's segments, and each segment is a float[6] of three x,y points.
     */
    public static List<List> spinnerData = new ArrayList<List>();

    PathView ball0, ball1, ball2, ball3, ball4, ball5;

    int td_color_blue, td_color_purple;

    Handler handler;
    float density;
    /**
     * Morph fraction for every ball: 0 draws the first outline of its pair and 1 draws the second.
     */
    float shapePhase = 0;
    /**
     * Pixel distance by which balls 0, 2 and 4 are pushed away from the centre; start shrinks it
     * from 150 dp to 0.
     */
    private float dist = 0;
    /**
     * rAngle rotates balls 1, 3 and 5; rAngleCC rotates balls 0, 2 and 4 and also turns the
     * direction of their dist offset.
     */
    float rAngle = 0, rAngleCC = 0;
    float scale = 1;
    /**
     * Guards so the zoom and the morph each start only once per call to start.
     */
    boolean zoomAnimStarted, transformAnimStarted;
    Matrix matrix;
    int currentBlendedColor;

    public TDSpinner(Context context) {
        super(context);
        init();
    }

    public TDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Redraws go through the main-looper handler. Each update first removes pending posts, so at
     * most one rebuild stays queued however many animators tick.
     */
    private Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            setShapes();
        }
    };

    /**
     * Starts the loading spinner animation. The animation data is parsed
     * in setPathsData() and stored in the spinnerData List variable.
     */
    public void start() {
        // Without all 12 outlines there is nothing to draw, so start returns without animating.
        if (spinnerData.size() < 12) {
            return;
        }

        // Resetting these fields lets a second call replay the whole sequence from the beginning.
        shapePhase = 0;
        scale = 1f;
        zoomAnimStarted = false;
        transformAnimStarted = false;

        // The balls rotate in toward the center; the zoom and the shape transform start near the end.
        ValueAnimator logoForm = ValueAnimator.ofFloat(0, 1);
        logoForm.setDuration(1250);
        logoForm.setInterpolator(new DecelerateInterpolator(1.3f));
        logoForm.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();

                // At progress 0.5 this gives rAngle 540, rAngleCC 100 and dist of 75 dp in pixels;
                // at 1 the offset is 0 and both angles settle (720 and 0).
                rAngle = 360 + 360 * progress;
                rAngleCC = 200 - 200 * progress;
                dist = density * 150 * (1 - progress);

                // The zoom begins at 60% and the morph at 95%, so both overlap the tail of this
                // animator rather than waiting for it to end.
                if (!zoomAnimStarted && progress > 0.6f) {
                    zoomAnimStarted = true;
                    startZoomAnim();
                }

                if (!transformAnimStarted && progress > 0.95f) {
                    transformAnimStarted = true;
                    startTransformAnim();
                }

                handler.removeCallbacksAndMessages(null);
                handler.post(redrawRunnable);
            }
        });
        logoForm.start();
    }


    public void startTransformAnim() {
        ValueAnimator kenBurn = ValueAnimator.ofFloat(0, 1);
        kenBurn.setDuration(350);
        kenBurn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // shapePhase climbs from 0 to 1 over 350 ms, so each ball morphs from its first
                // outline to its second.
                shapePhase = animation.getAnimatedFraction();

                handler.removeCallbacksAndMessages(null);
                handler.post(redrawRunnable);
            }
        });
        kenBurn.start();
    }

    public void startZoomAnim() {
        // Scale from 1 to 0.7
        ValueAnimator zoomOut = ValueAnimator.ofFloat(1f, 0.7f);
        zoomOut.setDuration(1000);
        // With tension 6 the scale first moves above 1 and then past 0.7 before it settles at 0.7.
        zoomOut.setInterpolator(new AnticipateOvershootInterpolator(6));
        zoomOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();

                handler.removeCallbacksAndMessages(null);
                handler.post(redrawRunnable);
            }
        });
        zoomOut.start();
    }

    public void init() {

        // The data is static, so only the first instance in a process reads the asset; later
        // instances reuse it unless loading failed.
        if (spinnerData.size() < 12) {
            setPathsData(getContext());
        }

        density = getResources().getDisplayMetrics().density;
        handler = new Handler(Looper.getMainLooper());

        td_color_blue = -16730654;
        td_color_purple = -10746228;
        shapePhase = 0;

        ball0 = new PathView(getContext());
        ball1 = new PathView(getContext());
        ball2 = new PathView(getContext());
        ball3 = new PathView(getContext());
        ball4 = new PathView(getContext());
        ball5 = new PathView(getContext());

        addView(ball0);
        addView(ball1);
        addView(ball2);
        addView(ball3);
        addView(ball4);
        addView(ball5);

        matrix = new Matrix();

        // Starting colours alternate between the two values; setShapes later overwrites ball1 and
        // ball5 with the blended colour on every rebuild.
        ball0.shapePaint.setColor(td_color_purple);
        ball1.shapePaint.setColor(td_color_blue);
        ball2.shapePaint.setColor(td_color_purple);
        ball3.shapePaint.setColor(td_color_blue);
        ball4.shapePaint.setColor(td_color_purple);
        ball5.shapePaint.setColor(td_color_blue);
    }

    public void setCurrentBlendedColor() {
        // The blend runs over the first 38% of the morph. For example, shapePhase 0.19 passes
        // factor 0.5 to blendColor, and from 0.38 on the colour is purple.
        if (shapePhase < 0.38f)
            currentBlendedColor = ColorUtils.blendColor(td_color_blue, td_color_purple, 1f * shapePhase / 0.38f);
        else {
            currentBlendedColor = td_color_purple;
        }
    }

    public void setShapes() {
        // If the asset failed to load, there are no shapes to build and the balls stay undrawn.
        if (spinnerData.size() < 12) {
            return;
        }

        // Only ball1 and ball5 follow the blend; ball3 keeps the colour it was given.
        setCurrentBlendedColor();
        ball1.shapePaint.setColor(currentBlendedColor);
        ball5.shapePaint.setColor(currentBlendedColor);

        // Each of balls 0, 2 and 4 gets its own base angle, so their dist offsets point in
        // different directions around the centre.
        setTransformMatrix(90, rAngleCC);
        setShape(ball0.shape, shapePhase, spinnerData.get(0), spinnerData.get(1), matrix);

        setTransformMatrix(-29.53f, rAngleCC);
        setShape(ball2.shape, shapePhase, spinnerData.get(4), spinnerData.get(5), matrix);

        setTransformMatrix(-150.47f, rAngleCC);
        setShape(ball4.shape, shapePhase, spinnerData.get(8), spinnerData.get(9), matrix);

        // An angle of -1 means no offset, so balls 1, 3 and 5 sit at the centre and only rotate.
        // All three are built with this same matrix.
        setTransformMatrix(-1, rAngle);
        setShape(ball1.shape, shapePhase, spinnerData.get(2), spinnerData.get(3), matrix);
        setShape(ball3.shape, shapePhase, spinnerData.get(6), spinnerData.get(7), matrix);
        setShape(ball5.shape, shapePhase, spinnerData.get(10), spinnerData.get(11), matrix);


        ball0.invalidate();
        ball1.invalidate();
        ball2.invalidate();
        ball3.invalidate();
        ball4.invalidate();
        ball5.invalidate();
    }

    /**
     * Multiplying by density keeps the drawn size the same in dp across screens, and scale carries
     * the zoom.
     */
    public float getLocalScale() {
        return 1.2f * density * scale;
    }

    /**
     * The steps run in order: translate by the fixed offset, scale, rotate about the origin, then
     * move into place. Rotating before the final translate spins each ball about its own origin
     * rather than the view's corner. For example, with angleDeg 90, rotation 0 and dist 100, x is
     * about 0 and y is -100, so the ball sits 100 px above the centre.
     */
    public void setTransformMatrix(float angleDeg, float rotationAngle) {

        float x = 0, y = 0;

        matrix.setTranslate(-(315.443f), -(383.68f));
        matrix.postScale(getLocalScale(), getLocalScale());

        // -1 is a marker value that skips the offset, leaving x and y at 0.
        if (angleDeg != -1) {
            x = (float) (dist * Math.cos(degree2radian(angleDeg - rotationAngle)));
            y = -(float) (dist * Math.sin(degree2radian(angleDeg - rotationAngle)));
        }

        matrix.postRotate(rotationAngle);
        // This final move is overridable; the base class centres the shape in the view.
        postTranslateMatrix(x, y);
    }

    public void postTranslateMatrix(float v, float v2) {
        matrix.postTranslate(getWidth() / 2f + v, getHeight() / 2f + v2);
    }

    // Interpolate function of 2 bezier paths to form an intermediate interpolated shape
    // 'Path p' is updated in place with the intermediate interpolated shape
    public void setShape(Path p, float alpha, List<ArrayList> poly1, List<ArrayList> poly2, Matrix m) {
        // The Path object is reused on every frame, so it is cleared first.
        p.reset();

        for (int i = 0; i < poly1.size(); ++i) {
            ArrayList l1 = poly1.get(i);
            ArrayList l2 = poly2.get(i);

            // The move-to point is the end point of the last segment, which is stored in absolute
            // coordinates. Both outlines' end points are interpolated by alpha.
            float x0 = ((float[]) (l1.get(l1.size() - 1)))[4];
            float x1 = ((float[]) (l2.get(l1.size() - 1)))[4];
            float y0 = ((float[]) (l1.get(l1.size() - 1)))[5];
            float y1 = ((float[]) (l2.get(l1.size() - 1)))[5];

            p.moveTo(UtilsKt.lerp(x0, x1, alpha), UtilsKt.lerp(y0, y1, alpha));
            // Segments are relative to the accumulated end point; the last segment is absolute
            float lastx0 = x0, lastx1 = x1;
            float lasty0 = y0, lasty1 = y1;
            for (int j = 0; j < l1.size(); ++j) {
                float[] line0 = (float[]) l1.get(j);
                float[] line1 = (float[]) l2.get(j);
                boolean isLast = (j == l1.size() - 1);
                if (isLast) {
                    // Zeroing the accumulators makes the last segment absolute, so the outline
                    // ends exactly at its move-to point.
                    lastx0 = lastx1 = lasty0 = lasty1 = 0;
                }

                float interpolate_x0 = line0[0] + lastx0;
                float interpolate_y0 = line0[1] + lasty0;
                float interpolate_x1 = line1[0] + lastx1;
                float interpolate_y1 = line1[1] + lasty1;
                float interpolate_x2 = line0[2] + lastx0;
                float interpolate_y2 = line0[3] + lasty0;
                float interpolate_x3 = line1[2] + lastx1;
                float interpolate_y3 = line1[3] + lasty1;
                float interpolate_x4 = line0[4] + lastx0;
                float interpolate_y4 = line0[5] + lasty0;
                float interpolate_x5 = line1[4] + lastx1;
                float interpolate_y5 = line1[5] + lasty1;

                p.cubicTo(UtilsKt.lerp(interpolate_x0, interpolate_x1, alpha),
                        UtilsKt.lerp(interpolate_y0, interpolate_y1, alpha),
                        UtilsKt.lerp(interpolate_x2, interpolate_x3, alpha),
                        UtilsKt.lerp(interpolate_y2, interpolate_y3, alpha),
                        UtilsKt.lerp(interpolate_x4, interpolate_x5, alpha),
                        UtilsKt.lerp(interpolate_y4, interpolate_y5, alpha));

                // Each relative segment's end point is added to the running origin used by the
                // next segment.
                if (!isLast) {
                    lastx0 = lastx0 + line0[4];
                    lasty0 = lasty0 + line0[5];
                    lastx1 = lastx1 + line1[4];
                    lasty1 = lasty1 + line1[5];
                }
            }
        }
        // The transform runs after the path is built, so segment data stays in asset units and
        // only the finished outline is mapped into view pixels.
        p.close();
        p.transform(m);
    }

    /**
     * Child view that only draws one path. The parent changes shape and shapePaint directly and
     * then invalidates it.
     */
    class PathView extends View {
        Path shape;
        Paint shapePaint;

        public PathView(Context context) {
            super(context);
            shape = new Path();
            shapePaint = new Paint();
            shapePaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(shape, shapePaint);
        }
    }

    /**
     * Reads big-endian data: a short count of outlines, one short segment count per outline, then
     * six floats per segment. Clearing first makes a reload replace the data instead of appending.
     * If opening or reading throws, outlines already added remain and the rest are skipped.
     */
    public static void setPathsData(Context context) {
        spinnerData.clear();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.getAssets().open("gardafen_sdk/tdspinner.data")));

            int nVectors = in.readShort();
            int[] bezierLengths = new int[nVectors];

            for (int i = 0; i < nVectors; i++) {
                bezierLengths[i] = in.readShort();
            }

            for (int i = 0; i < nVectors; i++) {
                List tmpPath = new ArrayList();
                ArrayList bezierSegs = new ArrayList<>();
                for (int j = 0; j < bezierLengths[i]; j++) {
                    float[] coords = new float[6];
                    coords[0] = in.readFloat();
                    coords[1] = in.readFloat();
                    coords[2] = in.readFloat();
                    coords[3] = in.readFloat();
                    coords[4] = in.readFloat();
                    coords[5] = in.readFloat();
                    bezierSegs.add(coords);
                }
                tmpPath.add(bezierSegs);
                spinnerData.add(tmpPath);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the paths after layout, because postTranslateMatrix uses the view's current width
     * and height.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setShapes();
    }

    /**
     * Multiplies by a float approximation of π/180.
     */
    public double degree2radian(float degree) {
        return degree * 0.017453292F;
    }

    // Layer type changes are ignored for this view.
    @Override
    public void setLayerType(int layerType, Paint paint) {
        // DO NOTHING
    }
}
