/*
 * Feeds the list with the "invoices" array of the screen's "screen_data" object and leaves all row
 * building to ListViewController.
 */
package com.gardafen.members.sdk.controllers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List of the member's invoices, one row per entry of the "invoices" array in "screen_data"; the
 * rows are built from each entry's "cell_data" as in ListViewController.
 */
public final class AccountInvoicesListViewController extends ListViewController {

    public static final String NAME = "AccountInvoicesListViewController";

    @Override
    public JSONArray getListData() {
        Object screenDataObject = screenData.data.get("screen_data");
        if (screenDataObject instanceof JSONObject) {
            return ((JSONObject) screenDataObject).optJSONArray("invoices");
        }
        // The list data is null when screen_data is missing or is not an object; optJSONArray
        // above also gives null when there is no "invoices" array.
        return null;
    }
}
