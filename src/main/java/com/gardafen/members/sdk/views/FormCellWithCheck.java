/*
 * A form row with a square check button on the right of the field's title, working in one of two
 * modes chosen from the field's params. In plain mode a tap toggles the check and marks the option
 * named "Y", or every other option, as selected. In family-history or includes-options mode,
 * tapping an unchecked row opens a radio-button dialog; the chosen option's text goes into
 * field.text and is shown as a subtitle, and tapping again clears it. The FieldOption.selected
 * flags and field.text hold the state, which getFieldValue and setFieldValue turn into a map and
 * back. The row itself takes accessibility focus and forwards TalkBack clicks to the button.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.accessibility.formcell.FormCellWithCheckAccessibilityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FormCellWithCheck extends FormCellBase {

    /**
     * Always returns true. For a ConstraintLayout parent, the field's layout params are applied
     * after the cell has been added.
     */
    public static boolean create(MainActivity mainAct, ViewGroup root_ll, Field field, int padding) {
        FormCellWithCheck newCheckCellWithCheck = new FormCellWithCheck(mainAct, field);
        UIFactory.Helpers.addToRootView(newCheckCellWithCheck, root_ll, padding);
        if (root_ll instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(mainAct, field);
        }
        return true;
    }
    public static String TYPE = "cellWithCheck";
    private boolean isFamilyHistory;
    private View checkButtonBorder;
    private boolean hasOptions = false;

    public FormCellWithCheck(MainActivity mainAct, Field field) {
        super(mainAct, field);

        if(field.params.contains("TDFieldOptionIsFamilyHistory")) {
            isFamilyHistory = true;
        }
        if(field.params.contains("TDFieldOptionIncludesOptions")){
            hasOptions = true;
        }
        // Margins are set before any child is built, using the base class rules for padding and
        // option flags.
        setLayoutParams();

        // The button is created before addTitleLabel so the base class can place the title to its
        // left.
        checkButton = new CheckButtonImageView(mainAct);
        checkButton.setId(R.id.cell_check_button);

        addTitleLabel();
        // Replaces the plain title with the uppercased, spanned version, plus any subtitle from
        // field.text.
        if(!field.title.isEmpty()) {
            updateTitleLabel();
        }

        // add the image button
        int checkSize = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_height);
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(checkSize, checkSize);
        checkButton.setBackgroundResource(R.drawable.gardafen_bg_text_field);


        clp.addRule(ALIGN_PARENT_RIGHT);
        if (titleLabel != null) {
            // Aligning to both the top and bottom of the title stretches the button to the title's
            // height, which is at least the cell height.
            clp.addRule(ALIGN_BOTTOM, titleLabel.getId());
            clp.addRule(ALIGN_TOP, titleLabel.getId());
            if (!ApiInstance.isAutomatedTesting) {
                // Skipped during automated testing, because addCheckedTestingTag uses the content
                // description to carry the checked state.
                checkButton.setContentDescription(titleLabel.getText());
            }
        }

        checkButton.setLayoutParams(clp);
        checkButton.setColorFilter(Color.BLACK);
        checkButton.setScaleType(ImageView.ScaleType.CENTER);
        addView(checkButton);

        checkButtonBorder = new View(mainAct);
        // A vertical separator one separator-thickness wide, drawn on the button's left edge and
        // spanning the title's height.
        RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator), mainAct.pixDimen(R.dimen.gardafen_cell_height));
        // align the border's left to the button's left
        cblp.addRule(ALIGN_LEFT, checkButton.getId());
        if (titleLabel != null) {
            cblp.addRule(ALIGN_BOTTOM, titleLabel.getId());
            cblp.addRule(ALIGN_TOP, titleLabel.getId());

        }
        checkButtonBorder.setLayoutParams(cblp);
        checkButtonBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(checkButtonBorder);

        // The borders are added after the title because the bottom border aligns to the title
        // label's id.
        addTopBorder();
        addBottomBorder();

        for(FieldOption option : field.options) {
            // The initial check is shown only when an option named "Y" has text equal to
            // field.text.
            if(option.text.equals(field.text) && option.name.equals("Y")) {
                checkButton.setImageResource(R.drawable.icn_ok);
                checkButton.setSelected(true);
                addCheckedTestingTag("checked");
            } else {
                addCheckedTestingTag("not_checked");
            }
        }
        // Options mode routes taps through the dialog flow, and plain mode toggles directly.
        if(isFamilyHistory || hasOptions) {
            checkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleButtonSelectionWithOptions();
                }
            });
        } else {
            checkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleButtonSelection();
                }
            });
        }

        checkButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        checkButton.setLabelFor(getId());
        checkButton.setFocusable(false);
        titleLabel.setFocusable(false);

        // Row clicks do something only while TalkBack is on, when the row rather than the button
        // receives focus.
        this.setOnClickListener((view) -> {
            if (ApiInstance.isTalkbackEnabled()) {
                checkButton.callOnClick();
            }
        });

        ViewCompat.setAccessibilityDelegate(this, new FormCellWithCheckAccessibilityDelegate(this, field, titleLabel, checkButton));

    }

    protected void showOptions() {
        // The dialog is shown before its views are looked up by id.
        final Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        if(isFamilyHistory) {
            title.setText(ApiInstance.activityHelper.getLocalizedString("Who has %s history in your family?",field.title));
        } else if (hasOptions) {
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                String finalPlaceholder = field.placeholder;
                if(finalPlaceholder.contains("%@")) {
                    // "%@" in the placeholder is replaced with the lowercased title; for example,
                    // "Choose your %@" with the title "Diet" gives "Choose your diet".
                    finalPlaceholder = finalPlaceholder.replace("%@", field.title.toLowerCase(Locale.ENGLISH));
                }
                title.setText(finalPlaceholder);
            }
        }
        (dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);

        for(final FieldOption fo : field.options) {
            // Options with empty text are not offered, since an empty-text option stands for the
            // unchecked state (see toggleButtonSelectionWithOptions).
            if (fo.text.equals("")) {
                continue;
            }
            final RadioButton button = Misc.createRadioButton(mainAct);
            button.setText(ApiInstance.activityHelper.getLocalizedString(fo.text));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing an option stores its text, checks the button, leaves this option as
                    // the only selected one, and closes the dialog.
                    field.text = fo.text;
                    updateTitleLabel();
                    button.setChecked(true);
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                    for(FieldOption opt : field.options) {
                        opt.selected = false;
                    }
                    fo.selected = true;

                    mainAct.dismissOptionsDialog();
                }
            });
            rg.addView(button);

            // Pre-checks the radio button for the option already selected, so reopening the dialog
            // shows the current choice.
            if(fo.selected) {
                button.setChecked(true);
            }

        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // After the dialog closes with TalkBack on, the description is refreshed to the
                // updated title and focus is announced again on the button.
                if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
                    checkButton.setContentDescription(titleLabel.getText());
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });
    }

    protected void toggleButtonSelectionWithOptions() {
        // An unchecked row opens the dialog and checks only after a choice is made; a checked row
        // clears at once.
        if(!checkButton.isSelected()) {
            showOptions();
        } else {
            field.text = "";

            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);

            // Clearing leaves only the empty-text options selected, which getFieldValue then
            // reports.
            for (FieldOption option : field.options) {
                if (!option.text.equals("")) {
                    option.selected = false;
                } else{
                    option.selected = true;
                }

            }
            updateTitleLabel();
        }
    }

    protected void updateTitleLabel() {
        if(titleLabel == null) {
            return;
        }
        // The title is uppercased in the body font; a subtitle in the light font follows on a new
        // line. For example, the title "Diabetes" with the text "Mother" in family-history mode
        // gives "DIABETES\nRelationship: Mother".
        SpannableStringBuilder titleBuilder = new SpannableStringBuilder(field.title.toUpperCase());

        CustomTypefaceSpan font = new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface());
        titleBuilder.setSpan(font, 0, titleBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(!field.text.isEmpty() && isFamilyHistory) {
            int titleTextLength = titleBuilder.length();
            String additionalText = "\n"+ ApiInstance.activityHelper.getLocalizedString("Relationship")+": "+ApiInstance.activityHelper.getLocalizedString(field.text);
            titleBuilder.append(additionalText);
            CustomTypefaceSpan oblique = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface());

            // The light span runs from the end of the title to the end of the appended text, so
            // only the subtitle changes font.
            titleBuilder.setSpan(oblique, titleTextLength, titleTextLength+additionalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (!field.text.isEmpty() && hasOptions) {
            int titleTextLength = titleBuilder.length();
            String additionalText = "\n"+field.text;
            titleBuilder.append(additionalText);
            CustomTypefaceSpan oblique = new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface());

            titleBuilder.setSpan(oblique, titleTextLength, titleTextLength+additionalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // This sets the label's base font; the spans above override it within their ranges.
        TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
        titleLabel.setText(titleBuilder);
    }

    /**
     * Plain-mode toggle: checking selects the "Y" options and deselects the rest, unchecking does
     * the reverse, and each state change is announced for accessibility.
     */
    protected void toggleButtonSelection() {
        if(!checkButton.isSelected()) {
            checkButton.setImageResource(R.drawable.icn_ok);
            checkButton.setSelected(true);

            for (FieldOption option : field.options) {
                if (option.name.equals("Y")) {
                    option.selected = true;
                } else {
                    option.selected = false;
                }
            }

            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s checked", FieldUtils.getAccessibilityLabelOrTitle(field)));
            addCheckedTestingTag("checked");

        } else {
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);

            for (FieldOption option : field.options) {
                if (option.name.equals("Y")) {
                    option.selected = false;
                } else {
                    option.selected = true;
                }
            }
            announceForAccessibility(ApiInstance.activityHelper.getLocalizedString("%s not checked", FieldUtils.getAccessibilityLabelOrTitle(field)));
            addCheckedTestingTag("not_checked");
        }
    }

    /**
     * Writes the state only during automated testing, replacing the content description with the
     * tag value.
     */
    protected void addCheckedTestingTag(String testingType) {
        if (ApiInstance.isAutomatedTesting) {
            checkButton.setContentDescription(testingType);
            checkButton.setTag(testingType);
        }
    }
    @Override
    public HashMap<String, Object> getFieldValue() {
        HashMap<String, Object> returnMap = new HashMap<>();

        // Only the first selected option is reported (see the break), so the map is empty when
        // none is selected.
        for(FieldOption f : field.options) {
            if(!f.selected) {
                continue;
            }
            if(field.params.contains("TDFieldOptionIncludesOptions")){
                // The second key replaces "_ids" with "s", so "allergy_ids" becomes "allergys"; a
                // name without "_ids" yields the same key, and the later put replaces the earlier
                // one.
                String idMap = field.name.replace("_ids", "s");
                returnMap.put(field.name,f.value);
                if(f.value.contains("[")){
                    ArrayList<String> ids = new ArrayList<>();
                    // A bracketed value is split at its first comma into two strings; for example,
                    // "[12,34]" gives ["12", "34"].
                    ids.add(f.value.substring(1,f.value.indexOf(",")));
                    ids.add(f.value.substring(f.value.indexOf(",")+1,f.value.length()-1));
                    returnMap.put(field.name,ids);
                }
                // In includes-options mode the second key also receives the value or the split
                // list, not the option text.
                returnMap.put(idMap,f.value);
                if(f.value.contains("[")){
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(f.value.substring(1,f.value.indexOf(",")));
                    ids.add(f.value.substring(f.value.indexOf(",")+1,f.value.length()-1));
                    returnMap.put(idMap,ids);
                }
            } else {
                String namesMap = field.name.replace("_ids", "s");
                returnMap.put(field.name, f.value);
                if (f.value.contains("[")) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(f.value.substring(1, f.value.indexOf(",")));
                    ids.add(f.value.substring(f.value.indexOf(",")+1, f.value.length()-1));
                    returnMap.put(field.name, ids);
                }
                // In plain mode the second key receives the option's display text.
                returnMap.put(namesMap, f.text);
            }
            break;
        }
        return returnMap;
    }

    @Override
    public void setFieldValue(Object o) {
        // Input that is not a map, or that has no entry under field.name, leaves the cell
        // unchanged.
        if(!(o instanceof HashMap)) {
            return;
        }
        HashMap<String,Object> map = (HashMap<String, Object>) o;
        Object fieldValue = map.get(field.name);
        if(fieldValue==null){
            return;
        }
        String values;
        // A list is rebuilt into the bracketed form used by option values, skipping non-string
        // entries; for example, ["12", "34"] gives "[12,34]", the reverse of getFieldValue.
        if(fieldValue instanceof ArrayList){
            ArrayList<?> entries = (ArrayList<?>) fieldValue;
            values = "[";

            for (int i = 0; i < entries.size(); i++) {
                Object val = entries.get(i);

                if (val instanceof String) {
                    values += (String) val;
                    if (i != entries.size() - 1) {
                        values += ",";
                    }
                }
            }
            values += "]";
        }else if(fieldValue instanceof String){
            values = (String)fieldValue;
        } else{
            return;
        }

        // The first option whose value matches is applied; with no match, nothing changes.
        for(FieldOption o2 : field.options) {
            if(o2.value.equals(values)){
                field.text = o2.text;
                // The title is refreshed only in the options modes, where field.text appears as a
                // subtitle.
                if(field.params.contains("TDFieldOptionIncludesOptions") || field.params.contains("TDFieldOptionIsFamilyHistory")){
                    if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
                        updateTitleLabel();
                    }else if(field.params.contains("TDFieldOptionIncludesOptions")){
                        updateTitleLabel();
                    }
                }
                // Checked state follows field.text being non-empty. In plain mode it follows the
                // matched option being the one named "Y".
                boolean selected = (isFamilyHistory || hasOptions) ? (field.text.length() > 0) : o2.name.equals("Y");
                checkButton.setSelected(selected);

                if(selected) {
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                } else {
                    checkButton.setImageResource(android.R.color.transparent);
                    checkButton.setSelected(false);
                }
                addCheckedTestingTag(selected ? "checked" : "not_checked");

                for(FieldOption f : field.options) {
                    // Options are reselected by text, so every option whose text equals field.text
                    // ends up selected; in plain mode only the matched option is selected.
                    f.selected = (isFamilyHistory || hasOptions) ? field.text.equals(f.text) : (f == o2);
                }
                break;
            }
        }
    }

    /**
     * Check cells take no action for conditional fields.
     */
    @Override
    public void conditionalFieldAction() {

    }

    @Override
    protected void setHighlighted(boolean isHighlighted) {
        // Also recolors the separator beside the button so that all three lines share the same
        // highlight color.
        super.setHighlighted(isHighlighted);
        int color = getBorderColor(isHighlighted);
        checkButtonBorder.setBackgroundColor(color);
    }
}
