/*
 * A round chat send button drawn on a canvas that switches between a microphone icon and a send
 * arrow, blending its fill between a passive and an active color as it switches. Microphone mode
 * is possible only when the controller is a ChatViewController; otherwise each switch is forced to
 * arrow mode. Touches tint the button while it is pressed. On release it either reports a missing
 * network to the controller or runs the click handler, and in arrow mode the release also plays a
 * two-phase fly-out animation that ends by switching back to microphone mode. A shaded ring and an
 * accessibility delegate describe the button's look and spoken label.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import com.gardafen.accessibility.BaseAccessibilityDelegate;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ChatViewController;
import com.gardafen.members.sdk.controllers.shared.BaseChatViewController;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.LocalizationKt;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SendIcon extends View {

    private BaseChatViewController chatVC;

    private Paint circlePaint = new Paint();
    private RadialGradient circleShader;
    private Paint circleShadePaint;

    private Bitmap arrow;
    private Matrix arrowMatrix = new Matrix();
    private Paint arrowPaint = new Paint();

    private final int colorPassive = 0xff969696;
    private int currentColor = colorPassive;
    public static final int COLOR_ACTIVE = 0xff5b2f91;

    private ValueAnimator va;
    private boolean isAnimating;
    /**
     * Starts true regardless of availability, so a non-chat controller draws the mic icon until
     * setMicMode is called; isInMicMode still reports false in that case.
     */
    private boolean isMicMode = true;
    private boolean isMicModeAvailable = false;
    private Bitmap mic;

    public SendIcon(Context context, BaseChatViewController chatVC) {
        super(context);
        circleShadePaint = new Paint();
        this.chatVC = chatVC;

        // Availability is fixed at construction and never rechecked.
        isMicModeAvailable = chatVC instanceof  ChatViewController;

        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setColor(currentColor);

        circleShadePaint.setAntiAlias(true);
        circleShadePaint.setAlpha(0);

        arrow = BitmapFactory.decodeResource(this.getResources(), R.drawable.icn_send);
        mic = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mic);

        ViewCompat.setAccessibilityDelegate(this, new SendAccessibilityDelegate(this));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the width for both center coordinates and the radius, so the view is expected to be
        // square; drawCircleShader uses the height instead.
        canvas.drawCircle(this.getWidth() / 2f, this.getWidth() / 2f, this.getWidth() / 2f, circlePaint);
        drawCircleShader(canvas);

        if (isMicMode) canvas.drawBitmap(mic, arrowMatrix, arrowPaint);
        else canvas.drawBitmap(arrow, arrowMatrix, arrowPaint);
    }

    private void drawCircleShader(Canvas canvas) {
        // Alpha 0, the initial value, skips drawing and defers building the gradient.
        if (circleShadePaint.getAlpha() == 0) return;

        float cR = this.getHeight() / 2f;

        // The gradient is built once from the size at first draw and never rebuilt, so a later
        // size change keeps the old geometry.
        if (circleShader == null) {
            circleShader =
                    new RadialGradient(this.getWidth() / 2f, cR, cR,
                            new int[]{0x00000000, 0x505b2f91,  COLOR_ACTIVE},
                            new float[]{.55f, .75f, 1f}, Shader.TileMode.MIRROR);
            circleShadePaint.setShader(circleShader);
        }
        canvas.drawCircle(this.getWidth() / 2f, cR, cR, circleShadePaint);
    }

    public void setMicMode(boolean micMode) {
        // Forcing false when unavailable means a request for mic mode on a non-chat controller
        // either switches to arrow mode or does nothing.
        if (!isMicModeAvailable) micMode = false;

        if (this.isMicMode == micMode) return;
        // Cancelling fires the old animation's end listener, which clears va and isAnimating
        // before the new animator is assigned below.
        if (va != null && va.isRunning()) va.cancel();

        isMicMode = micMode;

        if (isMicMode) {
            // The fraction runs 0 to 1 when entering mic mode and 1 to 0 when leaving, so the two
            // transitions mirror each other.
            va = ValueAnimator.ofFloat(0f, 1f);
        } else {
            va = ValueAnimator.ofFloat(1f, 0f);
        }

        va.setDuration(300);
        va.start();
        // While true, onTouchEvent rejects every touch, for the 300 ms of the color blend.
        isAnimating = true;

        va.addUpdateListener(animation -> {
            currentColor = ColorUtils.blendColor(COLOR_ACTIVE, colorPassive, (float)animation.getAnimatedValue());
            circlePaint.setColor(currentColor);
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                va = null;
            }
        });
    }

    /**
     * Clamps value to the range -10 to 15 and maps it to a scale of 1 + value/50, which gives 0.8
     * to 1.3; for example, 10 gives 1.2.
     */
    public void setMicScale(float value) {
        float scaleLimit = 15f;

        if (value > scaleLimit) value = scaleLimit;
        else if (value < -scaleLimit/1.5f) value = -scaleLimit/1.5f;

        float scale = 1f + (value / 50f);

        float halfWidth = getWidth() / 2f;

        // Translate, scale and translate back so the icon scales about the point at half the width
        // on both axes.
        arrowMatrix.setTranslate(-halfWidth, -halfWidth);
        arrowMatrix.postScale(scale, scale);
        arrowMatrix.postTranslate(halfWidth, halfWidth);

        invalidate();
    }

    public void resetMicScale() {
        // Resets to identity, which also drops any translation left by the send animation.
        arrowMatrix.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false during an animation lets the events go to other handlers.
        if (isAnimating) return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Pressed look: a fixed tint and the icon dimmed to 175 of 255 alpha.
            circlePaint.setColor(0xff9168c4);
            arrowPaint.setAlpha(175);
        } else {
            circlePaint.setColor(currentColor);
            arrowPaint.setAlpha(255);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // ACTION_UP already fell into the else branch above, so the pressed tint is undone
            // even when this early return skips the click.
            if (!Misc.isNetworkAvailable(getContext())) {
                chatVC.displayNoInternetError();
                return true;
            }

            // In arrow mode the fly-out starts before the click handler runs.
            if (!isMicMode) sendAnimationPhase1();

            callOnClick();

            circlePaint.setColor(currentColor);
            arrowPaint.setAlpha(255);
        }
        invalidate();
        return true;
    }

    private void sendAnimationPhase1() {
        // Moves the icon up by 65% of the height while fading it from 255 to 0 alpha; at a
        // 48-pixel height it ends 31.2 pixels above its rest place.
        ValueAnimator va = ValueAnimator.ofFloat(0f, -getHeight() * 0.65f);

        va.setDuration(300);
        va.setInterpolator(new AccelerateInterpolator(1.1f));
        va.start();
        // Stays true until an end listener clears it, so touches are blocked across both phases.
        isAnimating = true;

        va.addUpdateListener(animation -> {
            arrowMatrix.setTranslate(0, (float)animation.getAnimatedValue());
            arrowPaint.setAlpha(Math.round(255f * (1f - animation.getAnimatedFraction())));
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Phase two and the color change to mic mode run side by side, each for 300 ms,
                // and either end listener clears isAnimating.
                sendAnimationPhase2();
                setMicMode(true);
            }
        });
    }

    private void sendAnimationPhase2() {
        // Starts the icon 65% of the height below its rest place and brings it back to zero while
        // it fades in, so it re-enters from below.
        ValueAnimator va = ValueAnimator.ofFloat(getHeight() * 0.65f, 0f);
        va.setDuration(300);

        va.setInterpolator(new DecelerateInterpolator(1.1f));

        va.start();

        va.addUpdateListener(animation -> {
            arrowMatrix.setTranslate(0, (float)animation.getAnimatedValue());
            arrowPaint.setAlpha(Math.round(255f * animation.getAnimatedFraction()));
            invalidate();
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
    }

    public boolean isInMicMode() {
        // Masks the initial true of isMicMode when mic mode is not available.
        return isMicModeAvailable && isMicMode;
    }

    /**
     * Any alpha above 0 makes onDraw paint the gradient ring; 0 hides it again.
     */
    public void setShadeAlpha(int alpha) {
        circleShadePaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * The lambda given to the base class is true when TalkBack is on and automated testing is off.
     */
    private static class SendAccessibilityDelegate extends BaseAccessibilityDelegate<SendIcon> {
        public SendAccessibilityDelegate(@NotNull SendIcon view) {
            super(view, LocalizationKt.defaultStringResource(), () -> ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting);
        }

        @Nullable
        @Override
        protected String getTitlePrefix() {
            CharSequence contentDescription = getAccessibleView().getContentDescription();
            // No content description yields an empty prefix rather than null.
            String prefix = !TextUtils.isEmpty(contentDescription)
                    ? contentDescription.toString()
                    : "";

            return prefix;
        }

        @Nullable
        @Override
        protected String getTitleSuffix() {
            String suffix = null;

            // Stays null while the view is enabled, so the disabled hint is added only when the
            // view is disabled.
            if (!getAccessibleView().isEnabled()) {
                suffix = StringUtils.localized("Disabled. Type message to enable");
            }

            return suffix;
        }
        @Nullable
        @Override
        protected String getLocalizedRoleName() {
            return StringUtils.localized("button");
        }

        @Nullable
        @Override
        protected String getLocalizedRoleActionDescription() {
            return StringUtils.localized("Double tap to send");
        }
    }
}
