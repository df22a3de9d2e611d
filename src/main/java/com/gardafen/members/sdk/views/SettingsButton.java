/*
 * Builds a settings-style row button from a Field and draws its rounded outline itself. The
 * constructor sets margins, label, icon tint and paints. It also joins this row to a directly
 * preceding SettingsButton: that row loses its bottom corners and this one loses its top corners,
 * unless the earlier field is marked last. Whenever the measured size changes, onMeasure
 * recomputes the border width and corner radius and clears the cached path. onDraw then rebuilds
 * the path lazily, fills it with the optional background paint and strokes the border over it. A
 * right-hand text label is created on first use and chained between the content flow and the icon.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.TextAlign;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PathBuildingUtil;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.ConstraintSetUtils;
import com.gardafen.ui.NumberUtils;

public final class SettingsButton extends CallToActionButton {

    public static String TYPE = "settingsButton";

    private float cornerRadius;
    private float borderWidth;
    private Path path;
    private Field field;
    private Paint backgroundPaint;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean noTopCorners;
    private boolean noBottomCorners;
    private int width;
    private int height;
    private int textColor = Color.BLACK;
    private TextView rightLabel;

    /**
     * Mutates the field by assigning a default image name when none is set. Layout params from the
     * field are applied only for ConstraintLayout parents. The result is whatever
     * addFieldWithParams reported.
     */
    public static boolean create(Context context, ViewGroup parentView, Field field, int index) {
        if (TextUtils.isEmpty(field.image)) {
            field.image = "icn_carrot_fwd_12";
        }
        SettingsButton settingsButton = new SettingsButton(context, field);
        UIFactory.Helpers helpers = UIFactory.Helpers;
        boolean success = helpers.addFieldWithParams(context, parentView, index, settingsButton, field);
        if (parentView instanceof ConstraintLayout) {
            helpers.applyFieldLayoutParams(context, field);
        }
        return success;
    }

    public SettingsButton(Context context, Field field) {
        super(context, field);
        this.field = field;
        setWillNotDraw(false);

        if (field == null) {
            return;
        }

        int separatorThin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Footer rows get no side inset; every other row is inset by the general horizontal margin
        // on both sides.
        int gapSize = field.isFooter() ? 0 : horizontalMargin;

        // setup paint objects
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.MITER);
        if (field.layout != null && field.layout.backgroundColor != null) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(ColorUtils.colorForColorString(context, field.layout.backgroundColor));
        }
        if (field.color.isEmpty()) {
            borderPaint.setColor(-5658199);
        }
        else {
            borderPaint.setColor(ColorUtils.colorForColorString(context, field.color));
        }

        // Field padding is in dp and is scaled by density before the gap is added. For example,
        // padding.left 10 at density 2 with a 16px margin gives a left margin of 36px. The top
        // margin also adds field.topMargin and is reduced by one separator thickness.
        layoutParams.setMargins(
            Math.round(field.padding.left * ApiInstance.density) + gapSize,
            Math.round(field.padding.top * ApiInstance.density) + field.topMargin - separatorThin,
            gapSize + Math.round(field.padding.right * ApiInstance.density),
            Math.round(field.padding.bottom * ApiInstance.density)
        );
        setLayoutParams(layoutParams);

        if (!field.textColor.isEmpty()) {
            textColor = ColorUtils.colorForColorString(context, field.textColor);
        }

        // Set the button's label
        if (!field.title.isEmpty()) {
            getLabel().setText(field.title);
            getLabel().setTextColor(textColor);
            setTextSize();
            if (ApiInstance.isAutomatedTesting) {
                setContentDescription("_CallToActionButton_" + field.name + "|" + field.title.toUpperCase());
            }
        }

        //Check for field data object called 'iconColor' to determine if a custom chevron color should be used
        Object iconColorObj = Misc.fieldDataObject(field, "iconColor");

        // The icon tint is chosen in this order: a non-empty string "iconColor" in the field data,
        // then the field's text color if set, then "lightGray".
        String iconColor = (iconColorObj instanceof String && !((String) iconColorObj).isEmpty()) ? (String) iconColorObj :
                !field.textColor.isEmpty() ? field.textColor : "lightGray";

        getIcon().setColorFilter(ColorUtils.colorForColorString(context, iconColor));

        // Join with any settings buttons that come before this one
        Pair<Field, View> prevField = Misc.getPreviousField(field);
        // Stacking depends on the previous field's view, not this one's. Its flag is set here so
        // that its next path build drops the bottom corners.
        if (shouldStackBelowView(prevField.first, prevField.second)) {
            ((SettingsButton) prevField.second).removeBotCorners();
            removeTopCorners();
        } else {
            setButtonBackground();
        }

        int twentyFourDP = NumberUtils.dpToPx(24);
        setPadding(twentyFourDP, getPaddingTop(), twentyFourDP, getPaddingBottom());

        setTextAlign(TextAlign.LEFT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Work is skipped when the size is unchanged. Clearing path forces onDraw to rebuild the
        // shape using the new width, height, border and radius.
        if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            borderWidth = borderWidth();
            borderPaint.setStrokeWidth(borderWidth);
            cornerRadius = cornerRadius();
            path = null;
        }
    }

    /**
     * A layout cornerRadius is given in dp, so 8 at density 3 gives 24px. Without one, the shared
     * SDK radius is used.
     */
    private float cornerRadius() {
        if (field != null && field.layout != null && field.layout.cornerRadius != null) {
            return field.layout.cornerRadius * ApiInstance.density;
        }
        return ApiInstance.getCornerRadius();
    }

    /**
     * A layout borderThickness is scaled by density the same way; otherwise the thickness falls
     * back to the general separator dimension.
     */
    private float borderWidth() {
        if (field != null && field.layout != null && field.layout.borderThickness != null) {
            return field.layout.borderThickness * ApiInstance.density;
        }
        return getResources().getDimension(R.dimen.gardafen_general_separator);
    }

    private void removeTopCorners() {
        noTopCorners = true;
        setButtonBackground();
    }

    private void removeBotCorners() {
        noBottomCorners = true;
        setButtonBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the first draw after a size change pays for building the path.
        if (path == null) {
            buildPath();
        }

        // Draw the background
        if (backgroundPaint != null) {
            canvas.drawPath(path, backgroundPaint);
        }

        // Draw the border shape
        canvas.drawPath(path, borderPaint);
    }

    private void buildPath() {
        float halfBorderWidth = borderWidth / 2;
        // With both flags set, the no-corners path replaces the no-top-corners path built just
        // before it. A middle row in a stack is therefore square on all sides.
        if (noTopCorners) {
            path = PathBuildingUtil.buildPathNoTopCorners(width, height, ApiInstance.density / 2, cornerRadius);
            if (noBottomCorners) {
                path = PathBuildingUtil.buildPathNoCorners(width, height, halfBorderWidth);
            }
        }
        else if (noBottomCorners) {
            path = PathBuildingUtil.buildPathNoBotCorners(width, height, halfBorderWidth, cornerRadius);
        }
        else {
            path = PathBuildingUtil.buildDefaultPath(width, height, halfBorderWidth, cornerRadius);
        }
    }

    private void setButtonBackground() {
        setBackgroundResource(R.drawable.settings_button);
    }

    private boolean shouldStackBelowView(Field field, View view) {
        // The previous field's params decide this, so a field marked last ends a stack even when
        // the next view is another SettingsButton.
        return view instanceof SettingsButton && !field.params.contains("TDFieldOptionIsLast");
    }

    @Override
    public int getBottomMargin() {
        // Only a row marked last gets the text-field bottom padding, which leaves stacked rows
        // flush against each other.
        return field.params.contains("TDFieldOptionIsLast") ?
                getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding) : 0;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    private void setTextSize() {

        // The right label exists only after updateRightLabel has been called, so it is skipped
        // until then.
        if(rightLabel != null){
            TDFont.setFont(rightLabel, TDFonts.fieldBodyFont());
        }

        if (ApiInstance.useDesignPulseRev1()) {
            TDFont.setFont(getLabel(), TDFonts.callToActionButtonFont());
        }
        else {
            TDFont.setFont(getLabel(), TDFonts.fieldBodyFont());
        }
    }

    public void updateRightLabel(String text, int color, boolean bold) {

        // The label is created, given an id, added and constrained only once. Later calls just
        // change its text, color and weight.
        if(rightLabel == null){
            int viewId = View.generateViewId();
            rightLabel = new TextView(getContext());
            rightLabel.setId(viewId);
            rightLabel.setGravity(Gravity.END);
            addView(rightLabel);

            setRightLabelConstraints();
            setTextSize();
        }

        rightLabel.setText(text);
        rightLabel.setTextColor(color);

        // This typeface replaces the one set by setTextSize, so the label ends up as the light or
        // bold variant of the body font.
        TDFont font = TDFonts.fieldBodyFont();
        if(bold){
            rightLabel.setTypeface(font.inBold().getTypeface());
        } else {
            rightLabel.setTypeface(font.inLight().getTypeface());
        }
    }

    private void setRightLabelConstraints() {
        if(rightLabel == null) return;

        int viewId = rightLabel.getId();

        // Cloning first keeps the existing constraints of this layout, so applyTo adds the label's
        // constraints without dropping the others.
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(this);

        // 0 = match_constraints
        constraints.constrainWidth(viewId, 0);
        constraints.constrainHeight(viewId, ConstraintSet.WRAP_CONTENT);
        constraints.addToHorizontalChainRTL(viewId, R.id.gardafen_id_cta_flow, R.id.gardafen_id_cta_icon);
        constraints.centerVertically(viewId, ConstraintSet.PARENT_ID);
        int dp8 = NumberUtils.dpToPx(8);
        constraints.setMargin(viewId, 6, dp8);
        constraints.setMargin(viewId, 7, dp8);
        constraints.applyTo(this);

        // Re-apply the visibility of the Flow View, and all its children
        ConstraintSetUtils.applyFlowChildrenVisibilityTo(constraints, this);
    }
}
