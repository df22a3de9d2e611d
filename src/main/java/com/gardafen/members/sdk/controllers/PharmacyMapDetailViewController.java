/*
 * Shows one pharmacy picked on a map as a list-style row above the screen's own field views.
 * setupScreenWithData builds views for each field that is not ignored. It keeps the selectButton
 * view if one exists. When the screen data holds a Pharmacy, it inflates the common row, fills it
 * and inserts it at the top. onConfigurationChanged then reapplies fonts to the row labels kept in
 * the fields.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class PharmacyMapDetailViewController extends BaseViewController {
    public static final String NAME = "PharmacyMapDetailViewController";
    private TextView nameLabel;
    private TextView rightLabel;
    /**
     * Public so other code can reach the select button. It stays null when no field view named
     * selectButton is a CallToActionButton.
     */
    public CallToActionButton selectButton;
    private TextView subLabelTextView;
    private TagLabel tagLabel;

    @Override
    public void setupScreenWithData(Screen screen) {
        // screenData is set before the field views are created, so createViewForField sees this
        // screen.
        this.screenData = screen;
        for (Field field : screen.fields) {
            if (!field.params.contains("TDFieldOptionIgnore")) {
                createViewForField(this.screenItemsContainer, null, field);
            }
        }
        View view = this.fields.get("selectButton");
        if (view != null && (view instanceof CallToActionButton)) {
            this.selectButton = (CallToActionButton) view;
        }
        Object pharmacyData = screen.data.get("pharmacy_data");
        if (pharmacyData != null) {
            // The value under pharmacy_data is cast directly, so it must be a Pharmacy object, not
            // JSON.
            Pharmacy pharmacy = (Pharmacy) pharmacyData;
            // A fresh action carries the pharmacy's raw JSON, so the screen's action works on this
            // pharmacy.
            screen.action = new Action();
            screen.action.data = pharmacy.rawData;
            View rowView = this.activity.getLayoutInflater().inflate(R.layout.gardafen_row_list_view_common, null);
            this.nameLabel = (TextView) rowView.findViewById(R.id.common_row_name_label);
            TextView textView = this.nameLabel;
            if (textView != null) {
                textView.setText(pharmacy.storeName);
            }
            this.subLabelTextView = (TextView) rowView.findViewById(R.id.common_row_sub_label);
            TextView textView2 = this.subLabelTextView;
            if (textView2 != null) {
                textView2.setText(pharmacy.addressString);
            }
            this.rightLabel = (TextView) rowView.findViewById(R.id.common_row_right_label);
            // The distance label stays empty when the distance is blank or the literal text
            // "null".
            if (this.rightLabel != null && !pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null")) {
                this.rightLabel.setText(PharmacySearchViewController.getPharmacyDistanceString(pharmacy.distance));
            }
            View carrotView = rowView.findViewById(R.id.common_row_carrot);
            if (carrotView != null) {
                // Value 4 is View.INVISIBLE: the arrow is hidden but keeps its space, so the row
                // layout matches list rows.
                carrotView.setVisibility(4);
            }
            this.tagLabel = TableRow.handle24hr(rowView, pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y"), screen.barColor, pharmacy.rawData.optString("mail_order_flg").equals("Y"));
            // Index 0 puts the pharmacy row above the field views added earlier.
            this.screenItemsContainer.addView(rowView, 0);
        }
        // The top padding is -5 scaled by density, for example -10 px at density 2.0, which pulls
        // the content up. The bottom padding is the standard horizontal margin.
        this.screenItemsContainer.setPadding(0, -Math.round((ApiInstance.density * 5.0f)), 0, this.activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin));
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        TextView textView = this.nameLabel;
        if (textView != null) {
            TDFont.setFont(textView, TDFonts.listCellTitleFont());
        }
        TextView textView2 = this.subLabelTextView;
        if (textView2 != null) {
            TDFont.setFont(textView2, TDFonts.fieldBodyFont());
        }
        TextView textView3 = this.rightLabel;
        if (textView3 != null) {
            TDFont.setFont(textView3, TDFonts.listCellSubtitleFont());
        }
        TagLabel tagLabel = this.tagLabel;
        if (tagLabel != null) {
            tagLabel.onConfigurationChanged();
        }
    }
}
