/*
 * Builds a form slider field: a vertical layout holding an optional bold title label above a
 * stepped slider, which takes part in scoring, value reading and validation for its Field. Value,
 * score and validity queries are passed through to the inner slider. Error status is kept both in
 * a default validation handler and on the slider. Setting a value maps a matching option to a
 * proportional slider position. Size changes detected after layout re-run font, margin and slider
 * setup.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.DefaultFieldValidationHandler;
import com.gardafen.members.sdk.utils.FieldScoreHandler;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IFieldValidationHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel;

public final class FormSlider extends LinearLayout implements FieldScoreHandler, FieldValueHandler, IFieldValidationHandler {
    public static String TYPE = "slider";
    private int width, height;
    private TDSlider sliderView;
    private FormTextLabel labelView;
    private Field field;
    private final DefaultFieldValidationHandler defaultFieldValidationHandler;

    /**
     * Creates the slider, links it into the field, inserts it at the given position in the
     * container and always reports success.
     */
    public static boolean create(Context c, ViewGroup container, Field field, int position) {
        FormSlider v = new FormSlider(c, field);
        UIFactory.Helpers.addToRootView(v, container, position);
        if (container instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(c, field);
        }
        v.invalidate();
        return true;
    }

    /**
     * The field is linked to this view before anything else, and the slider is added before the
     * title so that the title, inserted at index 0, ends up above it.
     */
    public FormSlider(Context c, Field field) {
        super(c);

        this.field = field;
        this.field.view = this;

        defaultFieldValidationHandler = new DefaultFieldValidationHandler(field);

        setOrientation(LinearLayout.VERTICAL);

        setLayoutParams();

        this.sliderView = new TDSlider(c, field);

        if (ApiInstance.isAutomatedTesting) {
            sliderView.setContentDescription("_Slider_" + this.field.name);
        }

        this.field.view = this;
        addView(this.sliderView);
        setTitle();
        // Needed so onDraw runs and the seekbar labels get drawn
        this.setWillNotDraw(false);

        // width and height start at 0, so the first layout with a real size also runs
        // onConfigurationChanged; after that it runs only when the measured size changes.
        this.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int newWidth = getMeasuredWidth();
            int newHeight = getMeasuredHeight();
            if ((width != newWidth) || (height != newHeight)) {
                onConfigurationChanged();

                width = newWidth;
                height = newHeight;
            }
        });
    }

    /**
     * Adds a title label only for a non-empty title; it is kept out of focus and accessibility, is
     * drawn in black, and is centred when the field asks for it.
     */
    private void setTitle() {

        if (field.title != null && !field.title.isEmpty()) {
            labelView = new FormTextLabel(getContext(), field);
            labelView.setFocusable(false);
            labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (field.params.contains("TDFieldOptionTextAlignCenter")) {
                labelView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            labelView.label.setTextColor(Color.BLACK);
            setTextSize();
            addView(labelView, 0);
            field.view = this;
        }
    }

    private void setTextSize() {

        if ((labelView != null) && (labelView.label != null)) {
            TDFont.setFont(labelView.label, TDFonts.boldFont());
        }
    }

    public void animateSliderToProgress(int nProgress) {
        sliderView.animateToSteppedProgress(nProgress);
    }

    /**
     * Margins are the field's padding in dp scaled by screen density, plus the general side margin
     * on left and right, which footers drop. The bottom margin gets an extra 5dp; for example
     * padding.left 10, density 2 and side margin 16 give a 36px left margin.
     */
    protected void setLayoutParams() {
        LayoutParams rlp;

        int sideMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter()) {
            sideMargin = 0;
        }

        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp.setMargins(
            Math.round(field.padding.left * ApiInstance.density) + sideMargin,
            Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
            Math.round(field.padding.right * ApiInstance.density) + sideMargin,
            Math.round(field.padding.bottom * ApiInstance.density) + Math.round(5.0f * ApiInstance.density)
        );

        setLayoutParams(rlp);
    }

    @Override
    public int getFieldScore() {
        return sliderView.getFieldScore();
    }

    @Override
    public Object getFieldValue() {
        return sliderView.getFieldValue();
    }

    @Override
    public void setFieldValue(Object value) {
        if (value instanceof String) {
            setCheckOnForOptionValue((String)value);
        }
    }

    /**
     * Fewer than two options returns early, because the step size divides by size - 1.
     */
    public void setCheckOnForOptionValue(String option_value) {

        if (field.options.size() < 2) {
            return;
        }

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption fo = field.options.get(i);

            if (fo.value.equals(option_value)) {
                // Maps the option index onto the slider range: with 5 options, index 2 and a max
                // of 100 this gives round(2 / 4 * 100) = 50.
                int position = Math.round(((float) field.options.indexOf(fo) / (float) (field.options.size() - 1)) * sliderView.getMax());

                // Marks the slider as set by value before its progress changes, and the loop stops
                // at the first option whose value matches.
                sliderView.valueInitialized = true;
                sliderView.setProgress(position);
                break;
            }
        }
    }

    public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener listener) {
        sliderView.setOnSeekBarProgressChangeListener(listener);
    }

    @Override
    public void conditionalFieldAction() {}

    /**
     * Relies on the layout params being the LinearLayout params built in setLayoutParams.
     */
    @Override
    public int getBottomMargin() {
        return ((LayoutParams) this.getLayoutParams()).bottomMargin;
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Draws the seekbar labels onto this layout's canvas, using the slider's top offset to place
     * them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (sliderView != null) {
            sliderView.drawSeekbarLabels(field, canvas, sliderView.getTop());
        }
    }

    @Override
    public boolean isValid() {
        return sliderView.isValid();
    }

    /**
     * Records the status in the shared handler, passes it to the slider and redraws the slider so
     * its error look updates.
     */
    @Override
    public void setErrorStatus(boolean errorStatus) {
        defaultFieldValidationHandler.setErrorStatus(errorStatus);
        sliderView.setErrorStatus(errorStatus);
        sliderView.invalidate();
    }

    @Override
    public boolean isErrorStatus() {
        return defaultFieldValidationHandler.isErrorStatus();
    }

    @Override
    public void setErrorMessage(@Nullable String errorMessage) {
        defaultFieldValidationHandler.setErrorMessage(errorMessage);
    }

    @Nullable
    @Override
    public String getFieldErrorMessage() {
        return ApiInstance.activityHelper.getLocalizedString(
                "%s field is missing",
                Misc.trimAsteriskFromStringEnd(getField().title));
    }

    //[Orientation Change]
    @Override
    public void onConfigurationChanged() {
        setTextSize();
        setLayoutParams();

        if (sliderView != null) {
            sliderView.onConfigurationChanged();
        }
    }
}
