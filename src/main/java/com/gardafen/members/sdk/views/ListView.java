/*
 * Renders a Field as a vertical list: an optional title, then one ListItemView for each entry of
 * field.options, in order. Field params switch on bold item text (TDFieldOptionBold) and numbered
 * markers (TDFieldOptionNumber), and field.textColor tints the title, the markers and the item
 * text. It holds no value. onConfigurationChanged reapplies fonts, item spacing and item layout by
 * walking the child views.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import java.util.ArrayList;

final public class ListView extends LinearLayout implements FieldValueHandler {

    public static String TYPE = "list";

    /**
     * Always returns true; the list is placed at position fieldNumber before the field-level
     * layout params are applied.
     */
    public static boolean create(ActivityBase activityBase, ViewGroup view, Field field, int fieldNumber, IFieldControllerActions controller) {
        ListView listView = new ListView(activityBase, field, controller);

        UIFactory.Helpers.addToRootView(listView, view, fieldNumber);

        UIFactory.Helpers.applyFieldLayoutParams(activityBase, field);

        return true;
    }

    // App user assets
    private Field field;

    private FormTextLabelTextView titleTextField;
    private ArrayList listItems = new ArrayList<ListItemView>();

    private LinearLayout.LayoutParams layoutParams;

    public ListView(ActivityBase context, Field listField, IFieldControllerActions controller) {
        super(context);
        this.field = listField;

        // Track the view
        listField.view = this;

        setOrientation(LinearLayout.VERTICAL);

        layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        applyLayoutParams();

        // Build the UI
        if (!field.title.isEmpty()) {
            titleTextField = new FormTextLabelTextView(context);

            titleTextField.setFormTextLabelAccessibilityDelegate(field);

            addView(titleTextField);

            // Set label text
            titleTextField.setText(field.title);
            if (!field.textColor.isEmpty()) {
                titleTextField.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
            }
        }


        // Create the list item views
        for (FieldOption fieldOption : field.options) {
            ListItemView listItem = new ListItemView(context, fieldOption, controller);

            // Changing the font alters the text's measurements, so the row layout is computed
            // again afterwards.
            if (field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(listItem.listItemText, TDFonts.boldFont());
                listItem.updateLayout();
            }

            if (field.params.contains("TDFieldOptionNumber")) {
                // Uses the option's 1-based position as the marker, e.g. the third option shows
                // "3.", which replaces the bullet and so avoids the bullet's trimmed width.
                int index = field.options.indexOf(fieldOption) + 1;

                listItem.listItemIcon.setText(String.format("%d.", index));
                listItem.updateLayout();
            }

            if (!field.textColor.isEmpty()) {
                listItem.listItemIcon.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
                listItem.listItemText.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
            }

            addView(listItem);

            // Read after addView, because the LinearLayout supplies LinearLayout params for a
            // child added without its own; that is what makes the cast on the next line hold.
            ViewGroup.LayoutParams layoutParams = listItem.getLayoutParams();

            // set bottom margin between list items
            ((LinearLayout.LayoutParams)layoutParams).topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);

            listItems.add(listItem);
        }

    }

    @Override
    public int getBottomMargin() {
        // Spacing below the whole list comes from a dimension resource.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_list_view_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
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

        // no fields right now

    }

    @Override
    public void onConfigurationChanged() {

        if(titleTextField != null) {
            if (field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(titleTextField, TDFonts.boldFont());
            } else {
                TDFont.setFont(titleTextField, TDFonts.fieldTitleLabelFont());
            }
        }

        // Walks the children and picks only ListItemView rows, so the title view is skipped.
        for (int viewNumber = 0; viewNumber < this.getChildCount(); viewNumber++) {
            View thisView = getChildAt(viewNumber);
            if (thisView instanceof ListItemView) {
                ListItemView listItemView = (ListItemView) thisView;
                if(listItemView.listItemText !=  null) {

                    if(field.params.contains("TDFieldOptionBold")){
                        TDFont.setFont(listItemView.listItemText, TDFonts.boldFont());
                    }else {
                        // Rows without the bold option let their text view refresh its own font.
                        listItemView.listItemText.onConfigurationChanged();
                    }

                    // set bottom margin between list items
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listItemView.getLayoutParams();
                    layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);
                    listItemView.setLayoutParams(layoutParams);

                    listItemView.updateLayout();
                }
            }
        }
    }

    // Set view layout parameters from field and local attributes
    private void applyLayoutParams() {
        // The side margin always applies here, plus the field padding converted from dp, e.g.
        // padding.right 5 at density 3 adds 15 px.
        int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // adjust the field padding to device pixels
        layoutParams.setMargins(
                leftRightMargin + Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density),
                leftRightMargin + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );

        setLayoutParams(layoutParams);
    }
}
