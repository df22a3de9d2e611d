/*
 * Draws three pairs of arcs, each pair mirrored on the left and right of the view's center, and
 * animates their opacity in a repeating cycle. Every paint starts fully transparent, staggered
 * animators raise each pair in turn, and one animator then fades all three together. A separate
 * 1400 ms animator and the fade also push a shade alpha into the SendIcon passed in, so both views
 * pulse together. The cycle starts in the constructor and repeats from the fade's end listener.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.ApiInstance;

public class MicIndicator extends View {
    private final Paint paint1 = new Paint();
    private final Paint paint2 = new Paint();
    private final Paint paint3 = new Paint();

    /**
     * Reused for every arc, so onDraw allocates no rectangles.
     */
    private RectF rf;
    /**
     * Outward offsets of the three arc pairs, 3, 6 and 9 dp in pixels, e.g. 6, 12 and 18 at
     * density 2.
     */
    private int step1, step2, step3;
    private ValueAnimator shadeAlphaAnim;

    private SendIcon sendIcon;

    public MicIndicator(Context context, SendIcon sendIcon) {
        super(context);

        this.sendIcon = sendIcon;

        setPaint(paint1);
        setPaint(paint2);
        setPaint(paint3);

        step1 = Math.round(3*ApiInstance.density);
        step2 = Math.round(6*ApiInstance.density);
        step3 = Math.round(9*ApiInstance.density);

        rf = new RectF();

        startAnim();
    }

    /**
     * Cancels the shade ramp only while it is running; the arc animators and the fade are not
     * touched here.
     */
    public void stopShadeAlphaAnim() {
        if (shadeAlphaAnim != null && shadeAlphaAnim.isRunning()) {
            shadeAlphaAnim.cancel();
            shadeAlphaAnim = null;
        }
    }

    private void setPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(0xFF5B2F91);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1.4f*ApiInstance.density);
        // Zero alpha keeps the arcs invisible until an animator starts raising it.
        paint.setAlpha(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawArcs(canvas, 45, step1, 0.825f, paint1);
        drawArcs(canvas, 60, step2, 0.75f, paint2);
        drawArcs(canvas, 70, step3, 0.65f, paint3);
    }

    /**
     * Grows the centered square by step on the left and right and by magnifier times step on the
     * top and bottom, so outer pairs are wider and flatter. Each arc sweeps 180 minus twice
     * startDegree, centered on the right (start at startDegree+270) or the left (start at
     * startDegree+90); for 45 that is 315 to 45 and 135 to 225 degrees.
     */
    private void drawArcs(Canvas canvas, int startDegree, int step, float magnifier, Paint paint) {
        resetRect();

        rf.set(rf.left-step,rf.top-magnifier*step,rf.right+step,rf.bottom+magnifier*step);

        canvas.drawArc(rf, startDegree+270, 180-2*startDegree, false, paint);
        canvas.drawArc(rf, startDegree+90, 180-2*startDegree, false, paint);
    }

    /**
     * A square as tall as the view, centered horizontally; a width of 100 and height of 40 give
     * left 30 and right 70.
     */
    private void resetRect() {
        float left = (getWidth()-getHeight())/2f;
        rf.set(left,0,left+getHeight(),getHeight());
    }

    private void startAnim() {
        startAnim(0, paint1, null);
        startAnim(400, paint2, null);
        // Arcs start at 0, 400 and 800 ms and each fade in over 650 ms. After the last arc, all
        // three fade out in 400 ms following a 250 ms pause. The loop restarts only while the view
        // is attached to a window, which ends the cycle after removal or when its screen closes.
        startAnim(800, paint3, () -> {
            ValueAnimator fadeAnim = ValueAnimator.ofFloat(1f, 0f);

            fadeAnim.setDuration(400);
            fadeAnim.setStartDelay(250);
            fadeAnim.addUpdateListener(animation -> {
                int alpha = Math.round((float)animation.getAnimatedValue()*255);
                paint1.setAlpha(alpha);
                paint2.setAlpha(alpha);
                paint3.setAlpha(alpha);
                invalidate();

                sendIcon.setShadeAlpha(alpha);
            });
            fadeAnim.start();

            fadeAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAttachedToWindow()) {
                        startAnim();
                    }
                }
            });
        });

        // Restarted on every cycle, this ramps the send icon's shade from 0 to 255 along an
        // accelerating curve.
        shadeAlphaAnim = ValueAnimator.ofFloat(0f, 1f);

        shadeAlphaAnim.setDuration(1400);
        shadeAlphaAnim.setInterpolator(new AccelerateInterpolator());
        shadeAlphaAnim.addUpdateListener(animation -> {
            int alpha = Math.round((float)animation.getAnimatedValue()*255);
            sendIcon.setShadeAlpha(alpha);
        });
        shadeAlphaAnim.start();
    }

    private void startAnim(int delay, Paint paint, Runnable action) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        animator.setDuration(650);
        animator.setStartDelay(delay);
        animator.addUpdateListener(animation -> {
            int alpha = Math.round((float)animation.getAnimatedValue()*255);
            paint.setAlpha(alpha);
            invalidate();
        });
        animator.start();

        // Only the last arc's animator gets a follow-up action, which starts the shared fade.
        if (action != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    action.run();
                }
            });
        }
    }
}
