/*
 * Builds a horizontal row of tappable tabs from the JSON object under field_data in the field's
 * data; each tab is a vertical block with an optional icon above a text label. The constructor
 * reads the tab width, spacing and label spacing before walking the tabs array, because addTabView
 * and addSpacerView use those fields. Tapping a tab passes its url to the field controller's
 * openUrl. The bar holds no value, so the field value methods return null or do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.IFieldControllerActions;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.ui.UIFactory;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field Widget displaying a series of Actions
 *
 */
final public class TabBar extends LinearLayout implements FieldValueHandler {
    /**
     * Type string identifying this field widget.
     */
    public static String TYPE = "tabBar";
    private Field field;
    private Context context;
    private float density;
    private IFieldControllerActions controller;
    /**
     * Gap between tabs in dp; zero means no spacer views are added.
     */
    private int spacing = -1;
    private int labelTopSpacing = -1;
    /**
     * Tab width in dp, or WRAP_CONTENT to size each tab to its content.
     */
    private int tabWidth = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Builds the bar, inserts it into the root at the given index and, for a ConstraintLayout
     * root, applies the field's layout params; it always returns true.
     */
    public static boolean create(Context context, ViewGroup rootView, Field field, int index, IFieldControllerActions controller) {
        TabBar tabBar = new TabBar(context, field, controller);
        UIFactory.Helpers.addToRootView(tabBar, rootView, index);
        if (rootView instanceof ConstraintLayout) {
            UIFactory.Helpers.applyFieldLayoutParams(context, field);
        }
        return true;
    }

    public TabBar(Context context, Field field, IFieldControllerActions controller) {
        super(context);
        this.field = field;
        this.context = context;
        this.controller = controller;
        this.density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Field padding is in dp and is scaled by density, while topMargin is added to the top
        // margin as pixels.
        layoutParams.setMargins(Math.round(field.padding.left * density), Math.round(field.padding.top * density) + field.topMargin, Math.round(field.padding.right * density), Math.round(field.padding.bottom * density));
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Tab layout values come from field_data. A missing tab_width keeps wrap content. optInt
        // returns 0 for other absent keys, so a missing label_top_spacing gives 0 rather than -1.
        Object fieldData = field.data.get("field_data");

        if (fieldData != null && (fieldData instanceof JSONObject)) {
            JSONObject fieldDataObject = (JSONObject) fieldData;

            tabWidth = fieldDataObject.optInt("tab_width", tabWidth);
            spacing = fieldDataObject.optInt("tab_spacing");
            labelTopSpacing = fieldDataObject.optInt("label_top_spacing");

            JSONArray tabs = fieldDataObject.optJSONArray("tabs");
            if (tabs != null) {
                for (int i = 0; i < tabs.length(); i++) {
                    addTabView(tabs.optJSONObject(i));
                    // Spacers go only between tabs, so three tabs with non-zero spacing get two
                    // spacers.
                    if (spacing != 0 && i != tabs.length() - 1) {
                        addSpacerView();
                    }
                }
            }
        }
    }

    /**
     * Adds transparent blank spaces between Tab actions
     */
    private void addSpacerView() {
        View spaceView = new View(context);
        // Width is the spacing in dp; for example, 8 at density 2 gives a 16 px gap.
        LayoutParams layoutParams = new LayoutParams(Math.round(spacing * density), LayoutParams.MATCH_PARENT);
        spaceView.setLayoutParams(layoutParams);
        addView(spaceView);
    }

    /**
     * Adds a new Tab Action in the Tab Bar
     *
     * @param options - Object for a Tab Action containing icon, title
     *                and target URL
     */
    private void addTabView(final JSONObject options) {
        // optJSONObject returns null for entries that are not JSON objects; such an entry adds no
        // tab, though the constructor still adds a spacer after it.
        if (options == null)
            return;

        LinearLayout tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.VERTICAL);
        tabLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // A tab_width equal to the WRAP_CONTENT constant is passed through; any other value is
        // treated as dp.
        int tabLayoutWidth = tabWidth == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : Math.round(tabWidth * density);
        LayoutParams tabParams = new LayoutParams(tabLayoutWidth, LayoutParams.WRAP_CONTENT);
        tabLayout.setLayoutParams(tabParams);
        tabLayout.setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded);
        addView(tabLayout);


        TextView tabLabel = new TextView(context);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A value of -1 means no label spacing was read; any value that was read, even 0, sets the
        // top margin in dp.
        if (labelTopSpacing != -1) {
            labelParams.topMargin = Math.round(labelTopSpacing * density);
        }
        tabLabel.setLayoutParams(labelParams);
        tabLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        TDFont font = TDFonts.tagLabelFont();
        // The TDFieldOptionBold param switches the label to the bold form of the tag label font.
        if (field.params.contains("TDFieldOptionBold")) {
            TDFont.setFont(tabLabel, font.inBold());
        } else {
            TDFont.setFont(tabLabel, font);
        }

        tabLabel.setText(options.optString("title"));

        tabLabel.setTextColor(0xFF21213B);

        // Line breaks in the title are read out as spaces
        tabLabel.setContentDescription(tabLabel.getText().toString().replace("\n", " "));

        Misc.defineViewAsButton(tabLabel);
        tabLayout.addView(tabLabel);


        ImageView tabIcon = new ImageView(context);
        setTabIconImage(tabIcon, options.optString("icon"));
        setTabIconSize(tabIcon, options.optInt("icon_width"), options.optInt("icon_height"));
        setTabIconTint(tabIcon, options.optString("icon_tint"));
        // Inserted at index 0, so the icon sits above the label even though it is built after it.
        tabLayout.addView(tabIcon, 0);

        tabLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // optString gives an empty string when the tab has no url.
                controller.openUrl(options.optString("url"));
            }
        });
    }

    /**
     * optString returns an empty string for a missing icon_tint, which leaves the icon untinted.
     */
    private void setTabIconTint(ImageView tabIcon, String colorName) {
        if (colorName.isEmpty())
            return;

        tabIcon.setColorFilter(ColorUtils.colorForColorString(context, colorName));
    }

    private void setTabIconSize(ImageView tabIcon, int width, int height) {
        // An explicit size applies only when both icon_width and icon_height are non-zero dp
        // values; otherwise the icon keeps the layout the tab gives it by default.
        if (width == 0 || height == 0)
            return;

        LayoutParams layout = new LayoutParams(Math.round(width * density), Math.round(height * density));
        tabIcon.setLayoutParams(layout);
    }

    private void setTabIconImage(ImageView tabIcon, String imageName) {
        // A resource id of 0 means no image was found for the name, so the icon stays empty.
        int imageResId = Misc.getImageResourceId(context, imageName);

        if (imageResId != 0) {
            tabIcon.setImageResource(imageResId);
        }
    }

    /**
     * Tabs carry no value, so there is nothing to report.
     */
    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void conditionalFieldAction() {

    }

    /**
     * Sizes are computed once in the constructor and are not recomputed here.
     */
    @Override
    public void onConfigurationChanged() {

    }
}
