/*
 * Draws one step of a status list. A circle filled with the field's colour sits on the left, with
 * the field title centred inside it, the field text to its right and an optional date line beneath
 * that text, all read from the field and its "field_data" object. When the field's image names a
 * drawable that exists, a white icon replaces the title. Sub-status bullets draw a circle with a
 * fixed radius and no title. The static create helper builds the view and adds it to a parent
 * group.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONObject;

/**
 * Bullet Field
 */
public final class FormBullet extends RelativeLayout implements FieldValueHandler {

    public static String TYPE = "formBullet";
    private int hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    private TextView circleLabel = new TextView(getContext());
    private TextView subLabel = new TextView(getContext());
    private int size;
    private Paint circlePaint = new Paint();
    private JSONObject fieldData = null;
    /**
     * Set from "isSubStatus" in field_data; in onDraw it changes the radius and hides the title.
     */
    private boolean isSubStatus;

    private Field tdField;

    /**
     * Returns whether the helper added the view to the group.
     */
    public static boolean create(final Context ctx, final ViewGroup vg, final Field field, final int id) {
        FormBullet fb = new FormBullet(ctx, field);
        boolean added = UIFactory.Helpers.addFieldWithParams(ctx, vg, id, fb, field);
        UIFactory.Helpers.applyFieldLayoutParams(ctx, field);
        return added;
    }

    public FormBullet(final Context ctx, final Field field) {
        super(ctx);
        this.tdField = field;
        field.view = this;

        // Circle diameter in pixels; it is also the width of the title and icon boxes and the
        // basis of the text labels' indent.
        size = getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height);

        // field_data is used only when it is a JSON object; otherwise the date line and the
        // sub-status look stay off.
        Object fieldData = field.data.get("field_data");
        if (fieldData != null && fieldData instanceof JSONObject) {
            this.fieldData = (JSONObject) fieldData;
            isSubStatus = this.fieldData.optBoolean("isSubStatus");
        }

        // Layout groups skip onDraw unless this is cleared, and the circle is drawn there.
        this.setWillNotDraw(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);

        // Labels are built before the icon so setCheckMark can hide the title that was already
        // added.
        setCircleLabel();
        setSubLabel();
        setUpdatedLabel();
        setCheckMark();

        int color = ColorUtils.colorForColorString(ctx, field.color);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(color);
    }

    private void setCheckMark() {
        if (tdField.image.isEmpty()) {
            return;
        }

        // Resource names are looked up lower-cased with hyphens turned into underscores:
        // "Check-Mark" looks for the drawable check_mark. A result of 0 means no such drawable,
        // and the title stays.
        int imageId = getResources().getIdentifier(tdField.image.toLowerCase().replace("-", "_"), "drawable", getContext().getPackageName());
        if (imageId == 0) {
            return;
        }

        circleLabel.setVisibility(GONE);
        ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams imageViewLayoutParams =
                new RelativeLayout.LayoutParams(size, size);
        imageViewLayoutParams.addRule(CENTER_VERTICAL);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(imageViewLayoutParams);
        imageView.setImageResource(imageId);
        imageView.setColorFilter(Color.WHITE);
        addView(imageView);
    }

    private void setUpdatedLabel() {
        if (fieldData == null) {
            return;
        }

        String updatedText = fieldData.optString("formattedStatusChangeDate");
        if (updatedText.isEmpty()) {
            return;
        }

        TextView updatedLabel = new TextView(getContext());
        updatedLabel.setText(updatedText);
        updatedLabel.setTextColor(Color.BLACK);
        TDFont.setFont(updatedLabel, TDFonts.lightFont());

        RelativeLayout.LayoutParams updatedLabelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Gives the text label a generated id so the date line can be placed BELOW it.
        subLabel.setId(View.generateViewId());
        updatedLabelParams.addRule(BELOW, subLabel.getId());
        // The indent is the circle diameter plus 12 dp, matching the text label: at density 2 that
        // is size + 24 px.
        updatedLabelParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
        updatedLabelParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
        updatedLabel.setLayoutParams(updatedLabelParams);

        addView(updatedLabel);
    }

    private void setSubLabel() {
        RelativeLayout.LayoutParams subLabelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subLabelParams.addRule(ALIGN_PARENT_TOP);
        subLabelParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
        subLabelParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
        subLabel.setLayoutParams(subLabelParams);
        subLabel.setTextColor(Color.BLACK);
        TDFont.setFont(subLabel, TDFonts.fieldBodyFont());

        if (!tdField.text.isEmpty()) {
            subLabel.setText(tdField.text);
        }

        addView(subLabel);
    }

    private void setCircleLabel() {
        RelativeLayout.LayoutParams circleLabelParams = new RelativeLayout.LayoutParams(size, size);
        circleLabelParams.addRule(CENTER_VERTICAL);
        circleLabel.setLayoutParams(circleLabelParams);
        circleLabel.setTextColor(Color.WHITE);
        circleLabel.setGravity(Gravity.CENTER);
        TDFont.setFont(circleLabel, TDFonts.fieldHeaderFont());

        if (!tdField.title.isEmpty()) {
            circleLabel.setText(tdField.title);
        }

        addView(circleLabel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Children are drawn after onDraw, so the labels and the icon appear over the circle.
        float radius = size / 2f;
        if (isSubStatus) {
            // Sub-status uses an 18 dp radius (54 px at density 3) instead of half the diameter.
            // The centre stays at size/2 horizontally and at mid-height, in line with the
            // vertically centred title box.
            radius= getResources().getDisplayMetrics().density * 18;
            circleLabel.setVisibility(GONE);
        }
        canvas.drawCircle(size/2f, getHeight() / 2f, radius, circlePaint);
    }

    @Override
    public Field getField() {
        return tdField;
    }

    @Override
    public Object getFieldValue() {
        // Display-only field, so it has no value.
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
        //Not implemented
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {
        //Not implemented
    }

    @Override
    public void conditionalFieldAction() {
        //Not implemented
    }
}
