/*
 * Pairs a typeface with a size in pixels and offers chainable setters that mutate and return the
 * same instance. Size helpers read dimension resources as whole pixels. Style helpers swap between
 * the ApiInstance Effra typeface constants, keeping an isItalic flag so that the weight helpers
 * choose the italic or upright variant. The static setFont overloads apply the font to a TextView
 * or Paint, and one of them caps the user's font scale. limitFontScale decides from a field's
 * position and options whether such a cap applies.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.ui.FieldsAlignmentContainerKt;

public final class TDFont {
    public static final float MAX_FONT_SCALE_RATIO = 1.2f;
    private float size;
    private Typeface typeface;
    private boolean isItalic = false;

    /**
     * Starts at size 10, which setFont applies as pixels.
     */
    public TDFont(Typeface tf) {
        typeface = tf;
        size = 10;
    }

    public TDFont(Typeface tf, float size) {
        typeface = tf;
        this.size = size;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getSize() {
        return size;
    }

    public TDFont setSize(float size) {
        this.size = size;
        return this;
    }

    public TDFont setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public TDFont setItalic(boolean italic) {
        isItalic = italic;
        return this;
    }

    /**
     * getDimensionPixelSize converts the dimension resource to a whole number of pixels, matching
     * the COMPLEX_UNIT_PX used in setFont.
     */
    public TDFont withSmallBodySize(Context ctx) {
        setSize(ctx.getResources().getDimensionPixelSize(R.dimen.tdfont_small_body_size));
        return this;
    }

    public TDFont withRegularBodySize(Context ctx) {
        setSize(ctx.getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
        return this;
    }

    public TDFont withMediumBodySize(Context ctx) {
        setSize(ctx.getResources().getDimensionPixelSize(R.dimen.tdfont_medium_body_size));
        return this;
    }

    public TDFont withLargeBodySize(Context ctx) {
        setSize(ctx.getResources().getDimensionPixelSize(R.dimen.tdfont_large_body_size));
        return this;
    }

    public TDFont withHeaderSize(Context ctx) {
        if (ctx.getResources().getDisplayMetrics().density > 100) {
            setSize(ctx.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size_3x));
            return this;
        }

        setSize(ctx.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size));
        return this;
    }

    /**
     * Maps each upright Effra typeface to its italic partner by equality. Any other typeface,
     * including one that is already italic, becomes regular italic; for example, bold italic turns
     * into regular italic.
     */
    public TDFont inItalics() {
        if (getTypeface().equals(ApiInstance.EFFRA_LIGHT)) {
            setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
        } else if (getTypeface().equals(ApiInstance.EFFRA_BOLD)) {
            setTypeface(ApiInstance.EFFRA_BOLD_ITALIC);
        } else if (getTypeface().equals(ApiInstance.EFFRA_REGULAR)) {
            setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
        } else if (getTypeface().equals(ApiInstance.EFFRA_MEDIUM)) {
            setTypeface(ApiInstance.EFFRA_MEDIUM_ITALIC);
        } else {
            setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
        }
        // The flag, not the typeface, is what inBold, inMedium, inLight and inRegular consult
        // afterwards.
        setItalic(true);
        return this;
    }

    /**
     * The reverse mapping; any typeface not listed, including an upright one, becomes regular.
     */
    public TDFont notItalics() {
        if (getTypeface().equals(ApiInstance.EFFRA_LIGHT_ITALIC)) {
            setTypeface(ApiInstance.EFFRA_LIGHT);
        } else if (getTypeface().equals(ApiInstance.EFFRA_BOLD_ITALIC)) {
            setTypeface(ApiInstance.EFFRA_BOLD);
        } else if (getTypeface().equals(ApiInstance.EFFRA_REGULAR_ITALIC)) {
            setTypeface(ApiInstance.EFFRA_REGULAR);
        } else if (getTypeface().equals(ApiInstance.EFFRA_MEDIUM_ITALIC)) {
            setTypeface(ApiInstance.EFFRA_MEDIUM);
        } else {
            setTypeface(ApiInstance.EFFRA_REGULAR);
        }
        setItalic(false);
        return this;
    }

    /**
     * Chooses the variant from isItalic, so the call order does not matter: inItalics().inBold()
     * and inBold().inItalics() both end at bold italic.
     */
    public TDFont inBold() {
        if (isItalic()) {
            return setTypeface(ApiInstance.EFFRA_BOLD_ITALIC);
        }

        return setTypeface(ApiInstance.EFFRA_BOLD);
    }

    public TDFont inMedium() {
        if (isItalic()) {
            return setTypeface(ApiInstance.EFFRA_MEDIUM_ITALIC);
        }

        return setTypeface(ApiInstance.EFFRA_MEDIUM);
    }

    public TDFont inLight() {
        if (isItalic()) {
            return setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
        }

        return setTypeface(ApiInstance.EFFRA_LIGHT);
    }

    /**
     * Unlike the other style helpers this one is static; it mutates the passed font and returns
     * that same instance.
     */
    public static TDFont inRegular(TDFont font) {
        if (font.isItalic()) {
            return font.setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
        }

        return font.setTypeface(ApiInstance.EFFRA_REGULAR);
    }

    /**
     * size is a dimension resource id, not a size value.
     */
    public TDFont fontWithSize(Context ctx, int size) {
        return setSize(ctx.getResources().getDimensionPixelSize(size));
    }

    public static void setFont(final TextView textView, final TDFont font) {
        // Pixel units mean the TextView adds no scaling of its own to the stored size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
        textView.setTypeface(font.getTypeface());
    }

    public static void setFont(final TextView textView, final TDFont font, final float maxRatio) {
        float size = font.getSize();

        final float realScaledDensity = ApiInstance.scaledDensity;
        final float realDensity = ApiInstance.density;
        final float mRealRatio = realScaledDensity / realDensity;

        // Cap the user's font scale at maxRatio
        if (mRealRatio > maxRatio) {
            // Divides out the user's scaled density and multiplies back density times maxRatio.
            // For example, size 48 with scaledDensity 4 and density 2 gives a ratio of 2, and 2 >
            // 1.2 gives 48 / 4 × 2 × 1.2 = 28.8 px. A ratio at or below maxRatio leaves the size
            // unchanged.
            size = (size / realScaledDensity) * (realDensity * maxRatio);
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        textView.setTypeface(font.getTypeface());
    }

    public static void setFont(final Paint paint, final TDFont font) {
        paint.setTextSize(font.getSize());
        paint.setTypeface(font.getTypeface());
    }

    /**
     * Returns true when the entry just before the field in its own list has addedToRoot false,
     * when the field has the single-line option, or when FieldsAlignmentContainerKt reports it as
     * fraction-sized. A null field gives false.
     */
    public static boolean limitFontScale(Field field) {
        boolean prevSiblingInSameLine = false;
        if (null == field) {
            return false;
        }

        int idx;
        // Footer fields are looked up in their footer list and others in the main list. An index
        // of 0, or -1 when absent, skips the sibling check.
        if (field.isFooter() && null != field.screenFooter) {
            idx = field.screenFooter.footerFields.indexOf(field);
            if (idx > 0) {
                Field nextField = field.screenFooter.footerFields.get(idx - 1);
                if (null != nextField && !nextField.addedToRoot) {
                    prevSiblingInSameLine = true;
                }
            }
        } else if (null != field.screen) {
            idx = field.screen.fields.indexOf(field);
            if (idx > 0) {
                Field nextField = field.screen.fields.get(idx - 1);
                if (null != nextField && !nextField.addedToRoot) {
                    prevSiblingInSameLine = true;
                }
            }
        }

        return prevSiblingInSameLine
                || field.params.contains("TDFieldOptionSingleLine")
                || FieldsAlignmentContainerKt.isFractionSized(field);
    }
}
