/*
 * Row data for one filter. The base TableRowData keeps the name, sub label, raw JSON and sender,
 * and this class adds the header title, the earlier selection and the row's view, all null until
 * the code building the row sets them.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A filter row of the filter screen; rawData holds filter_name, filter_header and filter_options.
 */
public class FilterTableRowData extends TableRowData {
    public String headerTitle;
    /**
     * Option titles selected before the screen opened; null when none.
     */
    public ArrayList<String> selectedFilter;
    /**
     * The view built for this row, set when the list is drawn.
     */
    public FilterRowView filterRowView;

    public FilterTableRowData(String name, String subLabel, JSONObject raw, BaseViewController sender) {
        super(name, subLabel, raw, sender);
    }
}
