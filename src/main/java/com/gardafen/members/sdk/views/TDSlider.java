/*
 * Draws a stepped slider for a form field whose options sit at evenly spaced progress stops,
 * replacing the stock SeekBar track with its own track, stop dots, thumb and centred option
 * labels. The constructor derives the step size from the option count and hides the default
 * progress drawable. Touch release, accessibility scrolls and setValue all go through
 * animateToSteppedProgress, which rounds to the nearest stop and animates setProgress frame by
 * frame. The valueInitialized and errorStatus flags are shared by drawing, scoring and
 * accessibility: until a value exists no thumb is drawn, the score is 0 and the value is null.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldScoreHandler;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * Registers itself as its own SeekBar listener and answers the field score and value interfaces
 * from the same progress.
 */
final public class TDSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, FieldScoreHandler, FieldValueHandler {

    /**
     * Horizontal inset of 16dp where the first stop and the thumb's zero position sit; onDraw and
     * the label layout add it to every x coordinate.
     */
    private int thumbOffset;

    /**
     * Left and right view padding of 16dp; twice this is subtracted from the width to get the span
     * the stops are spread over.
     */
    private int padding;
    private LinearLayout.LayoutParams layoutParams;
    private int seekBarTopMargin;
    Field field;

    /**
     * Optional external listener; while null, progress changes are not forwarded.
     */
    private OnSeekBarProgressChangeListener onSeekBarProgressChangeListener;
    Paint paintFilledInGray = new Paint();
    Paint paintFilledInYellow = new Paint();
    Paint paintFilledInWhite = new Paint();
    Paint thumbCenterCircle = new Paint();
    Paint thumbOutline = new Paint();
    Paint seekbarPaint = new Paint();
    Paint paintLabels = new Paint();
    /**
     * Progress distance between neighbouring stops; the initial 33 is replaced in the constructor.
     */
    int stepSize = 33;
    /**
     * Milliseconds the snap animation takes per half step of travel.
     */
    int baseAnimationDuration = 400;
    /**
     * Set from outside through setErrorStatus; it paints the track and dots yellow and makes
     * isValid false until the user touches the slider again.
     */
    boolean errorStatus = false;
    /**
     * False while no option has been chosen; this hides the thumb, makes getFieldScore return 0
     * and getFieldValue return null.
     */
    boolean valueInitialized;
    Context context;
    public TDSlider(Context context, Field field) {
        super(context);
        this.context = context;
        this.field = field;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams();
        setPadding();
        setThumbOffset();
        // The TDFieldOptionDefaultEmpty param starts the slider with no chosen value.
        if (field.params.contains("TDFieldOptionDefaultEmpty"))
            this.valueInitialized = false;
        else
            this.valueInitialized = true;

        // The int division truncates before rounding: with the SeekBar default max of 100 and 4
        // options, 100 / 3 gives 33, so stops sit at 0, 33, 66 and 99. At least two options are
        // needed, because a single option divides by zero.
        stepSize = Math.round(getMax() / (field.options.size() - 1));
        // Keyboard arrows move by one stop.
        this.setKeyProgressIncrement(stepSize);
        setOnSeekBarChangeListener(this);//set listener for TDSlider
        this.getProgressDrawable().setAlpha(0);//setting alpha hides the default progress (showing seekbar)
        setupPaintVariables();
        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
    }

    private void setThumbOffset() {
        thumbOffset = Math.round(ApiInstance.density * 16);
        setThumbOffset(thumbOffset);
    }

    private void setPadding() {
        padding = Math.round(ApiInstance.density * 16);
        setPadding(padding, 0, padding, 0);
    }

    /**
     * Snaps the given progress to the nearest stop and animates there, which also marks the value
     * as set.
     */
    public void setValue(int value) {
        animateToSteppedProgress(value);
    }

    public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener listener) {
        this.onSeekBarProgressChangeListener = listener;
    }

    /**
     * Forwards every progress change, including each frame of the snap animation, without the
     * fromUser flag.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (onSeekBarProgressChangeListener != null) {
            onSeekBarProgressChangeListener.onProgressChanged(seekBar, progress);
        }
    }

    /**
     * Touching the slider counts as making a choice and clears any error highlight.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!valueInitialized)
            valueInitialized = true;
        errorStatus = false;
    }

    /**
     * On release the free drag position is snapped to the nearest stop.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        animateToSteppedProgress(getProgress());
    }

    /**
     * Rounds to the nearest multiple of stepSize: with a step of 33, 50 / 33 = 1.52 rounds to 2,
     * giving 66, while 49 / 33 = 1.48 rounds to 1, giving 33.
     */
    private int returnClosestSteppedValue(int progx) {
        int progress = progx;
        progress = Math.round((float) progress / stepSize) * stepSize;
        return progress;
    }

    /**
     * Marks the value as set at once, so onDraw shows the thumb during the move.
     */
    public void animateToProgress(int newProgx) {
        valueInitialized = true;
        int currentProgress = getProgress();
        int newProgress = newProgx;
        // A target of 99 becomes 100, so with a step of 33, where the last stop is 99, the thumb
        // reaches the end of the track.
        if (newProgress == 99) {
            newProgress = 100;
        }
        int dif = currentProgress - newProgress;
        if (dif < 0) {
            dif *= -1;
        }
        // Duration scales with distance per half step, using the integer stepSize / 2: with a step
        // of 33 the divisor is 16, so moving one stop takes 33 / 16 × 400 = 825 ms and moving from
        // 0 to 100 takes 2500 ms.
        double dif2 = dif;
        double div = dif2 / (stepSize / 2);
        long duration = (long) (div * baseAnimationDuration);
        // Each animated integer is pushed through setProgress, which redraws and notifies
        // onProgressChanged.
        ValueAnimator animator = ValueAnimator.ofInt(currentProgress, newProgress);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animationProgress = (int) animation.getAnimatedValue();
                setProgress(animationProgress);
            }
        });
        animator.start();
    }

    public void animateToSteppedProgress(int progress) {
        animateToProgress(returnClosestSteppedValue(progress));
    }

    /**
     * Draws each option's text centred at its stop, shifted right by leftRightMargin, on the given
     * baseline. It also applies a preselected option: while no value exists, the first option with
     * selected set is animated to and its flag is cleared, so this happens once.
     */
    public void drawSeekbarLabels(Field field, Canvas canvas, int yPixel) {
        int effectiveWith = getWidth() - (padding * 2);

        for (int i = 0; i < field.options.size(); i++) {

            FieldOption option = field.options.get(i);
            // For example, with a step of 33, width 1000 and padding 48, the effective width is
            // 904, so option 1 lands at thumbOffset + 0.33 × 904 ≈ thumbOffset + 298, plus the
            // margin.
            float newProg = (float) thumbOffset + ((float) ((double) returnClosestSteppedValue((stepSize * i)) / (double) getMax() * effectiveWith)) + leftRightMargin();

            canvas.drawText(option.text, newProg, yPixel, paintLabels);

            if (option.selected && !valueInitialized) {
                valueInitialized = true;
                animateToSteppedProgress(stepSize * i);
                option.selected = false;
            }
        }
    }

    /**
     * Draws the whole slider itself because the stock progress drawable is hidden: the track
     * first, then one dot per stop, then the thumb on top.
     */
    @Override
    synchronized protected void onDraw(Canvas canvas) {
        int effectiveWidth = getWidth() - (padding * 2);
        //re draw it ourselves
        int h = getHeight();
        // Thumb centre from the progress fraction of max, offset by thumbOffset.
        int endX = thumbOffset + (int) ((getProgress() / (double) getMax()) * effectiveWidth);
        float y = (float) h / 2;
        // Radii scale with the view height: the thumb takes a third, the selected ring a fifth and
        // the plain dot a sixth.
        float circleSeekbarThumbRadius = (float) (h / 3f);
        float circleSeekbarRadius = (float) (h / 6f);
        float circleSelectedRadius = (float) (h / 5f);
        // Filled track length, taking progress out of 100 rather than out of getMax.
        float curProgress = ((float) (getProgress()) / 100f) * effectiveWidth;
        // Normally a thick coloured bar runs from the left to the progress point and a thin gray
        // bar covers the rest; in error state only a yellow band from the progress point to the
        // right end is drawn.
        if (!errorStatus) {
            canvas.drawRect(
                    getLeft(), //left
                    y - (3 * ApiInstance.density), //top
                    getLeft() + curProgress, //right
                    y + (3 * ApiInstance.density), //bottom
                    seekbarPaint//paint
            );
            canvas.drawRect(
                    getLeft() + curProgress, //left
                    y - (1.5f * ApiInstance.density),//top
                    getRight() - (getThumbOffset() * 2), //right
                    y + (1.5f * ApiInstance.density), //bottom
                    paintFilledInGray //paint
            );
        } else {
            canvas.drawRect(
                    getLeft() + curProgress, //left
                    y - (3f * ApiInstance.density), //top
                    getRight() - (getThumbOffset() * 2), //right
                    y + (1.5f * ApiInstance.density), //bottom
                    paintFilledInYellow //paint
            );
        }

        // Per stop: the stop equal to the progress gets an outlined ring with a small centre,
        // stops below it get a larger filled dot, and the rest, or every stop before a value is
        // set, get a small gray dot; in error state every stop is painted over in yellow.
        for (int i = 0; i < field.options.size(); i++) {
            float x = thumbOffset + (int) (((double) (stepSize * i) / (double) getMax()) * effectiveWidth);

            if (getProgress() == (stepSize * i) && valueInitialized) {
                canvas.drawCircle(x, y, circleSelectedRadius, thumbOutline);
                canvas.drawCircle(x, y, circleSeekbarRadius, thumbCenterCircle);
            } else if (getProgress() >= (stepSize * i) && valueInitialized) {
                canvas.drawCircle(x, y, circleSelectedRadius, thumbCenterCircle);
            } else {
                canvas.drawCircle(x, y, circleSeekbarRadius, paintFilledInGray);
            }
            if (errorStatus) {
                canvas.drawCircle(x, y, circleSelectedRadius, paintFilledInYellow);
            }
        }

        // The thumb is an outlined white disc with a coloured centre, drawn only once a value
        // exists.
        if (valueInitialized) {
            canvas.drawCircle(endX, y, circleSeekbarThumbRadius, thumbOutline);
            canvas.drawCircle(endX, y, circleSeekbarThumbRadius, paintFilledInWhite);
            canvas.drawCircle(endX, y, circleSeekbarRadius, thumbCenterCircle);
        }
    }

    /**
     * Builds the paints from the field colour, falling back to lightBlue when that is null or
     * empty; gray, white and the error yellow are fixed.
     */
    private void setupPaintVariables() {
        String colorName = field.color;
        if (colorName == null || colorName.isEmpty()) {
            colorName = "lightBlue";
        } else {
            colorName = field.color;
        }
        int color = ColorUtils.colorForColorString(context, colorName);

        thumbOutline.setStyle(Paint.Style.STROKE);
        setThumbOutlineThickness();
        thumbOutline.setColor(color);
        thumbOutline.setAntiAlias(true);

        thumbCenterCircle.setStyle(Paint.Style.FILL_AND_STROKE);
        thumbCenterCircle.setColor(color);
        thumbCenterCircle.setAntiAlias(true);

        paintFilledInGray.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFilledInGray.setColor(ColorUtils.colorForColorString(context, "gray"));
        paintFilledInGray.setAntiAlias(true);

        paintFilledInYellow.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFilledInYellow.setColor(ColorUtils.errorYellowColor(context));
        paintFilledInYellow.setAntiAlias(true);

        paintFilledInWhite.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFilledInWhite.setColor(ColorUtils.colorForColorString(context, "white"));
        paintFilledInWhite.setAntiAlias(true);

        seekbarPaint.setColor(color);
        seekbarPaint.setAntiAlias(true);


        paintLabels.setColor(color);

        paintLabels.setTextAlign(Paint.Align.CENTER);
        paintLabels.setAntiAlias(true);

        // Sizes the label font last, after paintLabels has its colour and alignment.
        setTextSize();
    }

    private FieldOption getCurrentFieldOption() {
        // Maps progress onto an option index by rounding to the nearest step. With a step of 33,
        // progress 66 gives index 2, and the index never exceeds the last option.
        return field.options.get(Math.min(Math.round((float) getProgress() / stepSize), field.options.size() - 1));
    }

    /**
     * Score of the option under the thumb, 0 before any choice, or the raw progress when the field
     * has no options.
     */
    @Override
    public int getFieldScore() {
        if (!valueInitialized)
            return 0;
        if (field.options.size() > 0) {
            return getCurrentFieldOption().score;
        }

        return getProgress();
    }

    /**
     * Value of the option under the thumb, null before any choice, or the raw progress as an
     * Integer when the field has no options.
     */
    @Override
    public Object getFieldValue() {
        if (!valueInitialized)
            return null;
        if (field.options.size() > 0) {
            return getCurrentFieldOption().value;
        }
        return getProgress();
    }

    @Override
    public Field getField() {
        return field;
    }

    private boolean isValueInitialized() {
        return valueInitialized;
    }

    /**
     * True only after a choice has been made and while no error is flagged.
     */
    public boolean isValid() {
        return isValueInitialized() && !errorStatus;
    }

    /**
     * Cleared again by onStartTrackingTouch.
     */
    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
    }


    /**
     * Has no effect on the slider.
     */
    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void conditionalFieldAction() {

    }

    /**
     * Recomputes every density-based size after a configuration change in the same order as the
     * constructor, then refits the labels.
     */
    @Override
    public void onConfigurationChanged() {
        setLayoutParams();
        setPadding();
        setThumbOffset();
        setThumbOutlineThickness();
        setTextSize();
    }

    /**
     * Ring stroke of 2dp, reapplied on configuration change.
     */
    private void setThumbOutlineThickness() {
        thumbOutline.setStrokeWidth(ApiInstance.density * 2);
    }

    /**
     * Applies the slider option font. Once the view has a parent, it lowers the size one unit at a
     * time while doLabelsFit fails, stopping once the size is 15 or less; a size-20 font whose
     * labels overlap is retried at 19, 18 and so on. Without a parent it returns after setting the
     * font.
     */
    private void setTextSize() {
        TDFont.setFont(paintLabels, TDFonts.sliderOptionFont());
        if (getParent() == null)
            return;
        float textSize = TDFonts.sliderOptionFont().getSize();
        while (!doLabelsFit()) {
            if (textSize <= 15) {
                break;
            }
            textSize--;
            paintLabels.setTextSize(textSize);
        }
        // Redraw the parent so the resized labels show right away.
        if (getParent() != null)
            ((View) getParent()).invalidate();
    }

    /**
     * Returns whether the option labels fit side by side. Each label's centre x is computed as in
     * drawSeekbarLabels and paired with half its measured width.
     */
    private boolean doLabelsFit() {
        int effectiveWidth = getWidth() - (padding * 2);

        float[][] labelXs = new float[field.options.size()][2];
        float newProg;
        for (int i = 0; i < field.options.size(); i++) {

            FieldOption option = field.options.get(i);
            newProg = (float) thumbOffset +
                    ((float) ((double) returnClosestSteppedValue((stepSize * i)) / (double) getMax() * effectiveWidth)) +
                    leftRightMargin();

            labelXs[i][0] = newProg;
            labelXs[i][1] = paintLabels.measureText(option.text) / 2;
        }
        // Runs one pass more than there are options. Index 0 checks that the first label clears
        // the left edge by 5 px, each middle index checks for a 10 px gap from the previous label,
        // and the extra last index checks that the final label ends 5 px before the width plus
        // both margins. For example, centres 100 and 180 with half widths 40 and 35 leave 145 −
        // 140 = 5, under 10, so the labels do not fit.
        for (int i = 0; i < field.options.size() + 1; i++) {
            if (i == 0) {
                if (labelXs[i][0] - labelXs[i][1] - 5 < 0) {
                    return false;
                }
            } else if (i == field.options.size()) {
                if (getWidth() + (leftRightMargin() * 2) - (labelXs[field.options.size() - 1][0] + labelXs[field.options.size() - 1][1]) - 5 < 0) {
                    return false;
                }
            } else if (labelXs[i][0] - labelXs[i][1] - (labelXs[i - 1][0] + labelXs[i - 1][1]) - 10 < 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Side margin of 15dp, used for the layout margins and as the label shift.
     */
    public int leftRightMargin() {
        return Math.round(ApiInstance.density * 15);
    }

    /**
     * Fixes the height at 32dp and sets the top margin with scaled density, so the gap follows the
     * font scale while the height follows screen density.
     */
    private void setLayoutParams() {
        layoutParams.height = Math.round(ApiInstance.density * 32);
        seekBarTopMargin = Math.round(ApiInstance.scaledDensity * 20);
        layoutParams.setMargins(leftRightMargin(), seekBarTopMargin, leftRightMargin(), 0);
        setLayoutParams(layoutParams);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean result = super.performAccessibilityAction(action, arguments);
        // After the default handling, move the slider by one step; scrolling forward
        // without a value yet selects the first step.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            animateToSteppedProgress(getProgress() - stepSize);
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            if (!isValueInitialized()) {
                animateToSteppedProgress(0);
            } else {
                animateToSteppedProgress(getProgress() + stepSize);
            }
        }
        return result;
    }

    /**
     * For selection and accessibility focus it announces its own text instead of sending the
     * event: the field label, then the value and position, or a no-selection hint. Other event
     * types go through unchanged.
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED || eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            StringBuilder sb = new StringBuilder();
            sb.append(FieldUtils.getAccessibilityLabelOrTitle(field));
            sb.append("\n");
            sb.append(ApiInstance.activityHelper.getLocalizedString("Seekbar."));
            sb.append(" ");
            if (isValueInitialized()) {
                sb.append(ApiInstance.activityHelper.getLocalizedString("Value"));
                sb.append(":");
                // Underscores in the value are read out as spaces.
                sb.append(getFieldValue().toString().replaceAll("_", " "));
                sb.append(". ");
                // Position and count come from integer division by the step: with a step of 33,
                // progress 66 reads option 3 of 4, since 66 / 33 + 1 = 3 and 100 / 33 + 1 = 4.
                sb.append(ApiInstance.activityHelper.getLocalizedString("Option %s of %s.", getProgress() / stepSize + 1, Math.round(100 / stepSize) + 1));
                sb.append(" ");
                sb.append(ApiInstance.activityHelper.getLocalizedString("Use volume keys to change selection."));
            } else {
                sb.append(ApiInstance.activityHelper.getLocalizedString("No selection."));
                sb.append(" ");
                sb.append(ApiInstance.activityHelper.getLocalizedString("Press volume up to make a selection."));
            }
            announceForAccessibility(sb);
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }
}
