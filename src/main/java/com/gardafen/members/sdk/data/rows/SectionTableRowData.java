/*
 * Row data for one list section. The raw JSON and sender go to TableRowData, while headerTitle and
 * rowData are filled after construction, as SectionedListViewController does.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An expandable section of a list: a header title over the rows in rowData.
 */
public class SectionTableRowData extends TableRowData {
    public String headerTitle;
    public ArrayList<TableRowData> rowData = new ArrayList<>();

    public SectionTableRowData(JSONObject raw, BaseViewController sender) {
        super(raw, sender);
    }
}
