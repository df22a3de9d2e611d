/*
 * Draws a text input of up to four lines with its own rounded-rectangle fill and border in place
 * of the platform background. The constructor sets colors, stroke widths, padding and font.
 * onMeasure computes the rectangle from the measured size and padding, and onDraw paints the fill
 * and border before the text. onFocusChanged switches the border between its normal and focused
 * color and width. onScrollChanged moves the rectangle's bottom with vertical scrolling but never
 * above the bottom recorded at measure time. Pressing back clears the owning activity's
 * keyboardOpen flag.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.message.ChatPromptEditTextAccessibilityDelegate;
import com.gardafen.members.sdk.utils.extensions.ContextUtils;
import com.gardafen.ui.NumberUtils;

public class ChatPromptEditText extends EditText {
    private int width;
    private int height;
    private float cornerRadius;

    private float strokeWidth;
    private float strokeFocusedWidth;

    private int strokeColor;
    private int strokeFocusedColor;

    /**
     * Rectangle bottom recorded at the latest size change; onScrollChanged uses it as the upper
     * limit for the bottom edge.
     */
    private float minBottom;

    private Paint strokePaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private RectF backgroundRect = new RectF();

    private ActivityBase activity;

    public ChatPromptEditText(ActivityBase activity, String placeholderText) {
        super(activity);
        this.activity = activity;
        // The autofill opt-out exists only from API 26 (O), so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        if (placeholderText != null && !placeholderText.isEmpty()) {
            setHint(placeholderText);
        }
        ColorUtils.setCursorColor(this, "purple");
        setTextColor(Color.BLACK);

        setDefaultHintTextColor();
        setMaxLines(4);
        strokeWidth = NumberUtils.dpToPx(1f);
        strokeFocusedWidth = NumberUtils.dpToPx(2f);
        strokeColor = 0xFF979797;
        // Both colors start equal, so focus changes only the border width (1dp to 2dp) until one
        // of the public color setters is called.
        strokeFocusedColor = 0xFF979797;
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The paint has to match the current focus before the first draw, because onFocusChanged
        // only reports later changes.
        setStrokePaintColor(isFocused());
        setStrokePaintWidth(isFocused());
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0x00000000);
        cornerRadius = NumberUtils.dpToPx(4f);

        setPadding();
        // The transparent background removes the platform frame, so the rectangle drawn in onDraw
        // is the only frame.
        setBackgroundResource(android.R.color.transparent);
        setTextSize();

        ViewCompat.setAccessibilityDelegate(this, new ChatPromptEditTextAccessibilityDelegate(this));
    }

    private void setDefaultHintTextColor() {
        int hintColor = ContextCompat.getColor(getContext(), R.color.grayColor);
        setHintTextColor(hintColor);
    }

    public void setBackgroundFillColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * Stores the color, then reapplies whichever color fits the current focus, so a new unfocused
     * color set while focused appears only after focus leaves.
     */
    public void setStrokePaintColor(int color) {
        strokeColor = color;
        setStrokePaintColor(isFocused());
        invalidate();
    }

    public void setStrokePaintFocusedColor(int color) {
        strokeFocusedColor = color;
        setStrokePaintColor(isFocused());
        invalidate();
    }

    private void setStrokePaintColor(boolean hasFocus) {
        if (hasFocus) {
            strokePaint.setColor(strokeFocusedColor);
        } else {
            strokePaint.setColor(strokeColor);
        }
    }

    private void setStrokePaintWidth(boolean hasFocus) {
        if (hasFocus) {
            strokePaint.setStrokeWidth(strokeFocusedWidth);
        } else {
            strokePaint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * Top and bottom use the spacing_16 dimension; left is 12dp and right is 50dp, scaled by
     * ApiInstance.density.
     */
    private void setPadding() {
        final int topPadding = ContextUtils.dpPixel(getContext(), R.dimen.spacing_16);
        final int leftPadding = Math.round(12 * ApiInstance.density);
        final int bottomPadding = topPadding;
        final int rightPadding = Math.round(50 * ApiInstance.density);
        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    private void setTextSize() {
        TDFont.setFont(this, TDFonts.fieldTitleLabelFont());
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setStrokePaintColor(focused);
        setStrokePaintWidth(focused);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The rectangle is recomputed only when the measured size differs from the last one, so
        // repeated measure passes keep any scroll adjustment.
        if (width != getMeasuredWidth() ||
                height != getMeasuredHeight()) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();

            // The larger of the two widths is used so the border keeps the same inset when focused
            // or not. Half is used because a stroke is centered on its path. Example: 2dp at
            // density 2 is 4px, so the inset is 2px and right = width - 2.
            final float strokeWidth = Math.max(this.strokeWidth, strokeFocusedWidth);
            final float reMeasuredStrokeWidth = strokeWidth / 2f;

            // The rectangle sits halfway into the vertical padding. Example: height 100, bottom
            // padding 32, half stroke 2 gives bottom = 100 - 16 - 2 = 82.
            backgroundRect.top = (getPaddingTop() / 2f) - reMeasuredStrokeWidth;
            backgroundRect.left = reMeasuredStrokeWidth;
            backgroundRect.right = width - reMeasuredStrokeWidth;
            backgroundRect.bottom = height - (getPaddingBottom() / 2f) - reMeasuredStrokeWidth;
            minBottom = backgroundRect.bottom;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill first, then border, then super draws the text on top of both.
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, strokePaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onScrollChanged(int horiz, int vertical, int oldHoriz, int oldVertical) {
        super.onScrollChanged(horiz, vertical, oldHoriz, oldVertical);
        // The bottom follows the scroll delta; scrolling from 0 to 20 adds 20. Scrolling back
        // can't push it above minBottom.
        backgroundRect.bottom += (vertical - oldVertical);
        if (backgroundRect.bottom < minBottom) {
            backgroundRect.bottom = minBottom;
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the input method handles the key, so a back press is seen while
        // the keyboard is still up. The event is still passed on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            activity.keyboardOpen = false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
