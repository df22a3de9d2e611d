/*
 * Builds a fixed-size round button. An oval GradientDrawable is the background and gives the
 * elevation shadow its shape, and a full-size ImageView centres the icon inside it. The circle's
 * fill is a ColorStateList that is rebuilt from the two colour fields whenever either changes, so
 * the pressed colour shows for as long as the view is in the pressed state.
 */
package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

/**
 * Round control button of the video room: a filled circle casting a shadow, with a centred icon.
 * The circle takes the pressed colour while it is touched.
 */
final class ShadowedCircleButton extends FrameLayout {
    /**
     * Scaled by the display density: 56 dp at density 2.0 gives a 112 px square, rounded to whole
     * pixels in the constructor.
     */
    private static final float BUTTON_SIZE_DP = 56;
    private static final float ELEVATION_DP = 6;

    final ImageView icon;

    private final GradientDrawable circle = new GradientDrawable();
    @ColorInt private int buttonColor = Color.WHITE;
    @ColorInt private int pressedColor = Color.LTGRAY;

    ShadowedCircleButton(Context context, @DrawableRes int iconResId) {
        super(context);
        int size = Math.round(getButtonSize(context));
        setLayoutParams(new FrameLayout.LayoutParams(size, size));

        circle.setShape(GradientDrawable.OVAL);
        updateCircleColor();
        setBackground(circle);
        // The elevation shadow takes its outline from the oval background, so the shadow is round.
        setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        setElevation(ELEVATION_DP * context.getResources().getDisplayMetrics().density);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImageResource(iconResId);
        addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A clickable view enters the pressed state on touch, which is the state the colour list
        // reacts to.
        setClickable(true);
    }

    static float getButtonSize(Context context) {
        return BUTTON_SIZE_DP * context.getResources().getDisplayMetrics().density;
    }

    void setIconTint(@ColorInt int color) {
        icon.setColorFilter(color);
    }

    void setButtonColor(@ColorInt int color) {
        buttonColor = color;
        updateCircleColor();
    }

    void setPressedColor(@ColorInt int color) {
        pressedColor = color;
        updateCircleColor();
    }

    private void updateCircleColor() {
        // The first matching state set wins, and the empty set matches any state, so it must come
        // last as the fallback to buttonColor.
        circle.setColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressedColor, buttonColor}));
    }
}
