/*
 * Builds a tappable horizontal row for a form Field from an optional image and an optional title
 * label. create adds it to the parent through the UIFactory helpers and, for ConstraintLayout
 * parents, applies the field's layout params afterwards. The constructor registers itself as
 * field.view, picks RelativeLayout or LinearLayout params from the field's line options, and
 * forwards clicks to field.clickActionListener. It carries no value: getFieldValue returns null
 * and setFieldValue ignores its input.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

public final class CustomButton extends LinearLayout implements FieldValueHandler {
    private Field field;

    private FormTextLabelTextView labelView;

    public static String TYPE = "button";

    /**
     * Returns the result of addFieldWithParams; the ConstraintLayout step runs whatever that
     * result is.
     */
    public static boolean create(MainActivity activity, ViewGroup parentView, Field field, int tag) {
        CustomButton view = new CustomButton(activity, field);
        boolean success = UIFactory.Helpers.addFieldWithParams(activity, parentView, tag, view, field);

        if (parentView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(activity, field);
        }

        return success;
    }

    public CustomButton(Activity activity, Field field) {
        super(activity);
        this.field = field;
        field.view = this;

        // density converts the field's dp padding into pixels for the margins below.
        final float density = getResources().getDisplayMetrics().density;

        setLayoutPosition(density);

        if (field.image.isEmpty() == false) {
            final ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // The image name is lowercased and hyphens become underscores before it is looked up
            // as a drawable in the app package; "Star-Filled" becomes "star_filled". An identifier
            // of 0 means no match, and the image view is still added, just without an image.
            final int identifier = activity.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());
            if (identifier != 0) {
                imageView.setImageResource(identifier);
            }

            // The image is tinted with the field color, or black when none is given.
            if (!field.color.isEmpty()) {
                final int colorValue = ColorUtils.colorForColorString(activity, field.color);
                imageView.setColorFilter(colorValue);
            } else {
                final int defaultColor = Color.BLACK;
                imageView.setColorFilter(defaultColor);
            }

            // The image is hidden from accessibility; the row's description comes from the title.
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(imageView);
        }

        if (!field.title.isEmpty()) {
            labelView = new FormTextLabelTextView(activity, field);
            labelView.setText(field.title);
            labelView.setDefaultKerning();
            addView(labelView);

            final LinearLayout.LayoutParams fieldTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 10dp gap separates the label from the image, and the label is centered vertically
            // in the row.
            fieldTextLayoutParams.leftMargin = Math.round(density * 10);
            fieldTextLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            labelView.setLayoutParams(fieldTextLayoutParams);

        }

        // Has to run after labelView is created; it does nothing when there is no title.
        setTextSize();

        setOnClickListener(clickListener);
        setFocusable(true);
        // Blocking descendant focus makes the whole row a single focus and click target.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        if (!field.title.isEmpty()) {
            setContentDescription(field.title);
        }

        setBackgroundResource(R.drawable.gardafen_bg_general_focusable);
        ViewCompat.setAccessibilityDelegate(this, new ActionableLabelAccessibilityDelegate( this, field, labelView));
    }

    private void setLayoutPosition(float density) {
        ViewGroup.MarginLayoutParams layoutParams;
        int leftMargin, rightMargin;

        // Same-line or single-line fields get RelativeLayout params with no base margins. Other
        // fields get LinearLayout params with the general horizontal margin on the right, and on
        // the left unless the field is a footer. Field padding in dp is then added. Example:
        // padding.left 8 at density 2 adds 16px.
        if (isSingleOrSameLine()) {
            layoutParams = getRelativeLayoutPosition();
            leftMargin = rightMargin = 0;
        } else {
            layoutParams = getLinearLayoutPosition();
            rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

            if (field.isFooter()) {
                leftMargin = 0;
            } else {
                leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
            }
        }

        leftMargin += Math.round(field.padding.left * density);
        rightMargin += Math.round(field.padding.right * density);

        // field.topMargin is added as is, without density scaling.
        final int topMargin = Math.round(field.padding.top * density) + field.topMargin;
        final int bottomMargin = Math.round(field.padding.bottom * density);

        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(layoutParams);
    }

    private boolean isSingleOrSameLine(){
        return (field.params.contains("TDFieldOptionSingleLine") || field.params.contains("TDFieldOptionSameLine"));
    }

    private RelativeLayout.LayoutParams getRelativeLayoutPosition() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return layoutParams;
    }

    private LinearLayout.LayoutParams getLinearLayoutPosition() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Options are checked in order and the first match wins. GravityCenter sets this row's own
        // content gravity, not its position in the parent.
        if (field.params.contains("TDFieldOptionCenter")) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        else if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.gravity = Gravity.END;
        }
        else if (field.params.contains("TDFieldOptionLeft")) {
            layoutParams.gravity = Gravity.START;
        }
        else if (field.params.contains("TDFieldOptionGravityCenter")) {
            setGravity(Gravity.CENTER);
        }
        return layoutParams;
    }

    private void setTextSize() {
        if (labelView != null) {
            TDFont.setFont(labelView, TDFonts.fieldBodyFont().inBold());
        }
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the bold body font to the label after a configuration change.
        setTextSize();
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    private OnClickListener clickListener = new
            OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A click with no listener attached does nothing.
                    if(field.clickActionListener != null){
                        field.clickActionListener.onFieldClicked(field);
                    }
                }
            };

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
