/*
 * Shows the "sections" array of screen_data as grouped, expandable sections. getListData hands
 * that array to ListViewController. setDataRows then rebuilds tableRows from recentDataArray,
 * making one SectionTableRowData per section object, and each of those carries its own child rows.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List grouped in expandable sections, one per entry of the "sections" array in "screen_data".
 * Each section shows its "title" as header over the rows of its "rows" array, built from each
 * row's "cell_data" as in ListViewController; "expanded" opens the section from the start.
 */
public final class SectionedListViewController extends ListViewController {

    public static final String NAME = "SectionedListViewController";

    @Override
    public JSONArray getListData() {
        Object screenDataObject = screenData.data.get("screen_data");
        if (screenDataObject instanceof JSONObject) {
            return ((JSONObject) screenDataObject).optJSONArray("sections");
        }
        return null;
    }

    @Override
    public void setDataRows() {
        // Without data, the existing rows are left as they are instead of being cleared.
        if (recentDataArray == null) {
            return;
        }
        // The rows are rebuilt from scratch on every call, so calling this again does not
        // duplicate sections.
        tableRows.clear();
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject section = recentDataArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so a section's position in tableRows
            // can be lower than its index in the array.
            if (section == null) {
                continue;
            }
            SectionTableRowData sectionRow = new SectionTableRowData(section, this);
            sectionRow.headerTitle = section.optString("title");
            // optBoolean gives false for a missing key, so a section without "expanded" starts
            // closed.
            sectionRow.expanded = section.optBoolean("expanded");

            JSONArray rows = section.optJSONArray("rows");
            // A section with no "rows" array is still added, as a header with no rows under it.
            for (int j = 0; rows != null && j < rows.length(); j++) {
                JSONObject json = rows.optJSONObject(j);
                JSONObject cellData = json != null ? json.optJSONObject("cell_data") : null;
                if (cellData != null) {
                    // The child row keeps the whole row object as its raw data, not only
                    // cell_data. A row without a cell_data object is dropped, and a missing title
                    // or subtitle becomes an empty string.
                    sectionRow.rowData.add(new TableRowData(cellData.optString("title"), cellData.optString("subtitle"), json, this));
                }
            }
            tableRows.add(sectionRow);
        }
    }
}
