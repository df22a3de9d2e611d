/*
 * Draws a plain colored horizontal line for a form Field. The color comes from field.color, or
 * black when none is given. The height is field.text read as a dp value. Margins are the general
 * horizontal margin plus the field padding. create adds the view through UIFactory, applies
 * ConstraintLayout params when needed, and always returns true.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

public final class Divider extends View implements FieldValueHandler {
    public static String TYPE = "divider";

    private Field field;

    public static boolean create(Context context, ViewGroup parent, Field field, int tag) {
        Divider view = new Divider(context, field);
        UIFactory.Helpers.addToRootView(view, parent, tag);

        if (parent instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }

        return true;
    }

    public Divider(Context context, Field field) {
        super(context);
        this.field = field;

        if (!field.color.isEmpty()) {
            final int colorValue = ColorUtils.colorForColorString(context, field.color);
            setBackgroundColor(colorValue);
        } else {
            setBackgroundColor(Color.BLACK);
        }

        final float density = getResources().getDisplayMetrics().density;

        // field.text is read as a height in dp; a result of -1 falls back to 1dp. Example: "3" at
        // density 2 gives 6px.
        int height = Misc.parseInt( field.text );
        if ( height == -1 ) {
            height = Math.round( density );
        } else {
            height = Math.round( height * density );
        }
        final LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

        int marginLR = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Edge-to-edge drops only the base horizontal margin; the field's own left and right
        // padding still apply.
        if (field.params.contains("TDFieldOptionEdgeToEdge")) {
            marginLR = 0;
        }

        final int leftMargin = Math.round(field.padding.left * density) + marginLR;
        // field.topMargin is added in pixels without density scaling.
        final int topMargin = Math.round(field.padding.top * density) + field.topMargin;
        final int rightMargin = Math.round(field.padding.right * density) + marginLR;
        final int bottomMargin = Math.round(field.padding.bottom * density);

        dividerLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(dividerLayoutParams);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {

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

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
