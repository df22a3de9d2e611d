/*
 * Shows a read-only form field as a vertical stack: an optional grey title, an optional bold value
 * line and an optional bottom divider. The constructor reads the field's params to turn the raw
 * text into a date, a localized Yes/No or a state name, to make it upper case, and to make it a
 * link. It then sets fonts, the divider and margins. The reported value is the field text with
 * dollar signs removed. Setting a value does nothing, and the baseline is put at the middle of the
 * content, above the bottom padding.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.ui.NumberUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used to draw a multi text lines (commonly header fields in forms).
 */
public final class FormTextLabelContainer extends LinearLayout implements FieldValueHandler {
    public static String TYPE = "formTextLabel";
    private static final int PADDING_BOTTOM_DP = 8;

    private FormTextLabelTextView valueView;
    private LinearLayout.LayoutParams rlp;
    private FormTextLabelTextView titleTextField;
    private Field field;
    private boolean isLocked;

    /**
     * Returns whatever the helper reports about adding the view, unlike a create that always
     * succeeds.
     */
    public static boolean create(ActivityBase activityBase, ViewGroup container, Field field, int position, IFieldControllerActions impl) {
        FormTextLabelContainer v = new FormTextLabelContainer(activityBase, field, impl);
        boolean added = UIFactory.Helpers.addFieldWithParams(activityBase, container, position, v, field);
        if (container instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(activityBase, field);
        }

        return added;
    }

    /**
     * Changes only the title line and does nothing when no title was shown.
     */
    public void setText(String str) {
        if (titleTextField == null) {
            return;
        }

        titleTextField.setText(str);
    }

    public FormTextLabelContainer(ActivityBase c, Field field, IFieldControllerActions actions) {
        super(c);

        this.field = field;
        this.field.view = this;

        this.setOrientation(LinearLayout.VERTICAL);
        // TDFieldOptionRight aligns both lines to the right edge.
        if (this.field.params.contains("TDFieldOptionRight")) {
            this.setGravity(Gravity.RIGHT);
        }

        float scaleDensity = getResources().getDisplayMetrics().density;

        if (!this.field.title.isEmpty()) {
            titleTextField = new FormTextLabelTextView(c);
            LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Leaves a gap of 1.25dp between title and value, so at density 2 it rounds to 3px.
            rlp2.bottomMargin = Math.round(scaleDensity * 1.25f);

            titleTextField.setLayoutParams(rlp2);
            titleTextField.setText(this.field.title);
            titleTextField.setFormTextLabelAccessibilityDelegate(field);
            this.addView(titleTextField);

            titleTextField.setTextColor(ColorUtils.colorForColorString(c, "darkGray"));
        }

        if (!this.field.text.isEmpty()) {
            String text;

            text = this.field.text;

            // Only one conversion runs, tried in the order date, bool, state; upper-casing
            // afterwards also applies to converted text such as the localized Yes.
            if (this.field.params.contains("TDFieldOptionConvertFullDate")) {
                boolean shouldUse24HoursFormat = this.field.params.contains("TDFieldOption24HoursFormat");
                text = Misc.fullDateTimeFormatWithTimeZonePlus(actions.getTimeZone(), text, shouldUse24HoursFormat);
            } else if (this.field.params.contains("TDFieldOptionConvertBool")) {
                // Only an exact "Y" gives Yes; any other text, including "y" or "Yes", shows No.
                if (text.equals("Y")) {
                    text = ApiInstance.activityHelper.getLocalizedString("Yes");
                } else {
                    text = ApiInstance.activityHelper.getLocalizedString("No");
                }
            } else if (this.field.params.contains("TDFieldOptionConvertState")) {
                // Looks up the text in a JSON array of objects with value and text keys loaded
                // from assets and uses the first match. A missing file or bad JSON leaves the text
                // unchanged.
                try {
                    String states_str = Misc.loadFileFromAssets(c, "gardafen_sdk/state_strings.txt");

                    JSONArray arr = new JSONArray(states_str);

                    for (int a = 0; a < arr.length(); a++) {
                        JSONObject obj = arr.getJSONObject(a);

                        if (text.equals(obj.optString("value"))) {
                            text = obj.optString("text");
                            break;
                        }
                    }
                }
                catch (Exception exc) {}
            }

            if (this.field.params.contains("TDFieldOptionCapitalizeCharacters")) {
                text = text.toUpperCase();
            }

            // Link fields get the three-argument text view, which also receives the field and
            // controller actions.
            if (this.field.params.contains("TDFieldOptionIsLink")) {
                valueView = new FormTextLabelTextView(c, field, actions);
            } else {
                valueView = new FormTextLabelTextView(c);
            }
            valueView.setBold(true);
            valueView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            valueView.setText(text);

            if (!this.field.textColor.isEmpty()) {
                valueView.setTextColor(ColorUtils.colorForColorString(c, this.field.textColor));
            } else {
                // Without a field text colour the value is drawn in opaque near-black.
                valueView.setTextColor(0xFF181919);
            }

            this.addView(valueView);
        }

        rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // With a divider, the field padding moves from this layout onto the divider line. The
        // divider gets 7.5dp more above it and 3dp more below it; for example padding.top 0 at
        // density 2 gives a 15px top margin plus topMargin. The container itself keeps only the
        // side margin, and footers keep none.
        if (this.field.params.contains("TDFieldOptionHasBottomDivider")) {
            View v = new View(c);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
            slp.setMargins(Math.round(field.padding.left * scaleDensity), Math.round((field.padding.top + 7.5f) * scaleDensity) + field.topMargin, Math.round(field.padding.right * scaleDensity), Math.round((field.padding.bottom + 3.0f) * scaleDensity));

            v.setLayoutParams(slp);
            if (!this.field.color.isEmpty()) {
                v.setBackgroundColor(ColorUtils.colorForColorString(c, this.field.color));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
            }

            this.addView(v);

            if (!this.field.isFooter()) {
                int dpMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                rlp.setMargins(dpMargin, 0, dpMargin, 0);
            }
        } else {
            int dpMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
            // Without a divider, margins are padding in dp times density plus field.topMargin on
            // top and the general side margin on each side.
            rlp.setMargins(Math.round(field.padding.left * scaleDensity) + dpMargin, Math.round(field.padding.top * scaleDensity) + field.topMargin, Math.round(field.padding.right * scaleDensity) + dpMargin, Math.round(field.padding.bottom * scaleDensity));
        }

        // Copies the margins out, then sets them again together with full width and zero weight.
        int adjTop = rlp.topMargin;
        int adjBot = rlp.bottomMargin;
        int adjLeft = rlp.leftMargin;
        int adjRight = rlp.rightMargin;

        if (field.params.contains("TDFieldOptionLocked")) {
            isLocked = true;
        }

        rlp.width = LayoutParams.MATCH_PARENT;
        rlp.weight = 0;
        rlp.setMargins(adjLeft, adjTop, adjRight, adjBot);
        setLayoutParams(rlp);

        // Bottom padding of PADDING_BOTTOM_DP is also subtracted in getBaseline, so the two must
        // stay in step.
        setPadding(0, 0, 0, NumberUtils.dpToPx(PADDING_BOTTOM_DP));

        setTextSize();
    }

    /**
     * Title always uses the field title font. The value font is picked from the params in order:
     * header, bold without pharmacy, medium header, then body. A field with both bold and medium
     * header therefore gets the body font.
     */
    private void setTextSize() {
        if (titleTextField != null) {
            TDFont.setFont(titleTextField, TDFonts.fieldTitleLabelFont());
        }

        if (valueView != null) {
            if (field.params.contains("TDFieldOptionFontHeader")) {
                TDFont.setFont(valueView, TDFonts.fieldHeaderFont());

                float scaleDensity = getResources().getDisplayMetrics().density;
                // The header font gets a 6dp negative top padding that pulls the larger text up
                // towards the title.
                valueView.setPadding(0, -Math.round(6.0f * scaleDensity), 0, 0);
            }
            else if (field.params.contains("TDFieldOptionBold") && !field.params.contains("TDFieldOptionFontPharmacy")) {
                TDFont.setFont(valueView, TDFonts.fieldBodyFont());
            }
            else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
                TDFont.setFont(valueView, TDFonts.fieldHeaderFont());
            }
            else {
                TDFont.setFont(valueView, TDFonts.fieldBodyFont());
            }
        }
    }

    @Override
    public String getFieldValue() {
        String ret = null;

        // An empty text gives null; otherwise every "$" is removed, so "$1,250" returns "1,250".
        if (!field.text.isEmpty()) {
            ret = field.text.replace("$", "");
        }

        return ret;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public void conditionalFieldAction() {}

    @Override
    public Field getField() {
        return field;
    }

    //[Orientation Change]
    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * Returns the middle of the height above the bottom padding: a 100px view with 16px padding
     * gives round(84 / 2) = 42.
     */
    @Override
    public int getBaseline() {
        return Math.round((getMeasuredHeight() - NumberUtils.dpToPx(PADDING_BOTTOM_DP)) / 2f);
    }
}
