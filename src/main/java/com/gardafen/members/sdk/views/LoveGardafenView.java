/*
 * Shows one centered, bottom-aligned row: the localized "People", a heart image, and the display
 * brand followed by "!", for a Field attached through UIFactory. The row carries a single content
 * description built from the localized "People Love %s!" with the brand, so screen readers read it
 * as one phrase. It holds no value. onConfigurationChanged only reapplies the header font to both
 * labels.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class LoveGardafenView extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "loveGardafen";

    /**
     * Always returns true; the view is placed at position fieldNumber before the field-level
     * layout params are applied.
     */
    public static boolean create(Context context, ViewGroup view, Field field, int fieldNumber) {
        LoveGardafenView loveGardafen = new LoveGardafenView(context, field);

        UIFactory.Helpers.addToRootView(loveGardafen, view, fieldNumber);

        UIFactory.Helpers.applyFieldLayoutParams(context, field);

        return true;
    }

    protected Field field;
    private TextView peopleLabel;
    private TextView gardafenLabel;

    public LoveGardafenView(Context context, Field field) {
        super(context);
        this.field = field;

        // Track the view
        field.view = this;

        // Margins are scaled with the display metrics density rather than ApiInstance.density.
        float dp = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams screenParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        screenParams.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(screenParams);

        setOrientation(LinearLayout.HORIZONTAL);
        // Bottom gravity lines the three children up on their bottom edges; the heart's bottom
        // margin then raises it off that line.
        setGravity(Gravity.BOTTOM);

        peopleLabel = new TextView(context);
        peopleLabel.setTextColor(Color.BLACK);
        peopleLabel.setText(ApiInstance.activityHelper.getLocalizedString("People"));
        peopleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(this.getContext()));
        addView(peopleLabel);
        setLabelFor(peopleLabel.getId());

        // Append a Heart asset
        ImageView heart = new ImageView(context);

        LinearLayout.LayoutParams heartParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins in dp around the heart, e.g. at density 3: 45 px left, 33 px right and 26 px
        // bottom (8.5 × 3 = 25.5, rounded up).
        heartParams.leftMargin = Math.round(15 * dp);
        heartParams.rightMargin = Math.round(11 * dp);
        heartParams.bottomMargin = Math.round(8.5f * dp);

        heart.setLayoutParams(heartParams);
        // CENTER draws the heart at its own size without scaling.
        heart.setScaleType(ImageView.ScaleType.CENTER);
        heart.setImageResource(R.drawable.icn_heart);

        addView(heart);
        setLabelFor(heart.getId());

        gardafenLabel = new TextView(context);
        gardafenLabel.setTextColor(Color.BLACK);
        gardafenLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + "!");
        gardafenLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(this.getContext()));
        addView(gardafenLabel);
        setLabelFor(gardafenLabel.getId());

        setTextSize();

        // Makes the whole row one accessibility node, so the content description below replaces
        // the separate labels.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        setContentDescription(ApiInstance.activityHelper.getLocalizedString("People Love %s!", ApiInstance.activityHelper.getDisplayBrand()));
    }

    /**
     * Both labels use the header font; this runs again on configuration changes.
     */
    private void setTextSize() {
        TDFont.setFont(gardafenLabel, TDFonts.fieldHeaderFont());
        TDFont.setFont(peopleLabel, TDFonts.fieldHeaderFont());
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void conditionalFieldAction() {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }
}
