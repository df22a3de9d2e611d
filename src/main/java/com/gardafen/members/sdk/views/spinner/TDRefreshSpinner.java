package com.gardafen.members.sdk.views.spinner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * The circular spinner used for pull to refresh.
 * It is a much simpler version of TDSpinner.
 * The 'setSpinnerProgress' method fades and scales the spinner according to the pull progress.
 */
final class TDRefreshSpinner extends TDSpinner {

    private int diameter;
    private ValueAnimator runningAnimator;
    private int color1 = td_color_purple;
    private int color2 = td_color_blue;
    private float currentProgress;
    private boolean isCancelled;

    private Animation.AnimationListener mListener;

    public TDRefreshSpinner(Context context, float diameterDp) {
        super(context);

        // The diameter is stored in pixels and doubled. For example, 20dp at density 2.0 gives
        // round(20 * 2 * 2) = 80 px. getLocalScale and postTranslateMatrix both derive from this
        // value.
        diameter = Math.round(diameterDp * density * 2);

        // The animator runs from 0 to 360, repeats with no end, and uses a linear interpolator. It
        // ends only through cancel(), which stop() calls.
        runningAnimator = ValueAnimator.ofFloat(0f, 360f);
        runningAnimator.setDuration(900);
        runningAnimator.setInterpolator(new LinearInterpolator());
        runningAnimator.setRepeatCount(ValueAnimator.INFINITE);
        runningAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The update handler gives both rotation angles the same value, so all six balls
                // turn together. It then rebuilds the paths straight away rather than going
                // through the handler.
                rAngleCC = rAngle = -(1 - animation.getAnimatedFraction() * 360);
                setShapes();
            }
        });
        runningAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a cancel, the reset waits 150 ms. This matches the length of the shrink
                // animation in cancel(), so the colours and shape do not snap back while the
                // spinner is still visible.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetSpinner();
                    }
                }, 150);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // This call sets the initial light look. It also resets the balls to the pull-state
        // colours, which overwrites the alternating colours set by TDSpinner.init.
        setBackgroundLight();
    }

    /**
     * Draws the spinner in white without a background, to be used on a dark background.
     */
    public void setBackgroundDark() {
        color1 = Color.WHITE;
        // Passing resource 0 removes the white circle background.
        setBackgroundResource(0);
        resetSpinner();
    }

    /**
     * Draws the spinner in purple on a white circle, to be used on a light background.
     */
    public void setBackgroundLight() {
        color1 = td_color_purple;
        setBackgroundResource(R.drawable.gardafen_circle_white);
        resetSpinner();
    }

    @Override
    public void setCurrentBlendedColor() {
        // Only the first 38% of shapePhase blends from color2 to color1. For example, shapePhase
        // 0.19 gives a 50% blend, and anything from 0.38 upward is plain color1.
        if (shapePhase < 0.38f)
            currentBlendedColor = ColorUtils.blendColor(color2, color1, 1f * shapePhase / 0.38f);
        else {
            currentBlendedColor = color1;
        }
    }

    private void resetSpinner() {
        ball0.shapePaint.setColor(color1);
        ball1.shapePaint.setColor(color1);
        ball2.shapePaint.setColor(color1);
        // Ball3 alone keeps color2. setShapes recolours ball1 and ball5 with the blended colour on
        // every frame.
        ball3.shapePaint.setColor(color2);
        ball4.shapePaint.setColor(color1);
        ball5.shapePaint.setColor(color1);

        isCancelled = false;
        // shapePhase 1 shows the fully formed target shape while the user pulls. start() then
        // shrinks it back toward 0.
        shapePhase = 1f;
        rAngle = 0f;
        rAngleCC = 0f;
        setShapes();

        // TDSpinner overrides setLayerType to do nothing, so this call changes no layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    public float getLocalScale() {
        // The scale is proportional to the pixel diameter. For example, an 80 px diameter at scale
        // 1 gives 0.56.
        return 0.007f * diameter * scale;
    }

    @Override
    public void postTranslateMatrix(float v, float v2) {
        // Shapes are centred on half the stored diameter rather than on the measured view size.
        // This keeps them placed correctly even before layout.
        matrix.postTranslate(diameter / 2f + v, diameter / 2f + v2);
    }

    /**
     * Sets the AnimationListener for the current animation.
     *
     * @param listener the AnimationListener to be notified when the animation
     *                 changes states;
     *                 TDRefreshSpinner supports only onAnimationStart() and onAnimationEnd()
     *                 events of the listener.
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    /**
     * Called when the animation starts.
     */
    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            // This passes getAnimation(), which may be null when no view Animation is set.
            mListener.onAnimationStart(getAnimation());
        }
    }

    /**
     * Called when the animation finishes.
     */
    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void start() {
        // Clearing the flag lets setSpinnerScale take effect again after an earlier cancel().
        isCancelled = false;

        setLayerType(LAYER_TYPE_NONE, null);

        // Shrink out the static shape that is shown during the pull animation
        ValueAnimator shrinkShape = ValueAnimator.ofFloat(0, 1);
        shrinkShape.setDuration(250);
        shrinkShape.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The shrink animator does not call setShapes itself. The running animator's
                // updates redraw with the shapePhase written here.
                shapePhase = 1f - animation.getAnimatedFraction();
            }
        });
        shrinkShape.start();

        // The shrink and the rotation start together and run in parallel.
        runningAnimator.start();
    }

    private float getAlphaFromProgress() {
        // The following equation makes the alpha reach 1.0 at currentProgress = 1.25
        return currentProgress / 1.25f;
    }

    /**
     * Sets the progress value of the spinner which in turn fades and scales it accordingly.
     *
     * @param progress float value of the pull progress; values from 1 on show the full spinner
     */
    public void setSpinnerProgress(float progress) {
        currentProgress = progress;

        // Below 1 the spinner fades and scales with the pull. At 1 and above it is held at full
        // size and full alpha.
        final boolean isAnimating = progress < 1.0f;

        // Alpha equation changes depending on the state of animation
        setAlpha(isAnimating ? getAlphaFromProgress() : 1f);

        // Set the same scale values in X and Y to keep the width and height same.
        final float scaleVal = isAnimating ? progress : 1.0f;
        setScaleX(scaleVal);
        setScaleY(scaleVal);
    }

    /**
     * Stops the running animation
     */
    public void stop() {
        if (runningAnimator.isRunning()) {
            // Cancelling fires onAnimationEnd, which schedules resetSpinner after 150 ms.
            runningAnimator.cancel();
        }
    }

    /**
     * Shrinks the spinner out without resetting it to the default state.
     */
    public void cancel() {
        // While this flag is set, setSpinnerScale is ignored, so outside scale updates cannot
        // override the shrink.
        isCancelled = true;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // The scale shrinks from the last pull progress down to 0 over 150 ms. The alpha uses
        // currentProgress, which this animator never changes, so the alpha stays fixed while the
        // scale shrinks.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentProgress, 0);
        valueAnimator.setDuration(150);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Object animatedValue = animation.getAnimatedValue();
                // The instanceof check already rejects null, and the cast needs a Float.
                if (animatedValue != null && animatedValue instanceof Float) {
                    setScaleX((Float) animatedValue);
                    setScaleY((Float) animatedValue);
                    setAlpha(getAlphaFromProgress());
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Sets the scale of the spinner to the given value.
     *
     * @param scale float value to scale the spinner in both X and Y directions
     */
    public void setSpinnerScale(float scale) {
        // Scale changes are dropped between cancel() and the next start() or reset.
        if (!isCancelled) {
            setScaleX(scale);
            setScaleY(scale);
        }
    }
}
