/*
 * Builds the rows of a list of authorized consenters from the screen's JSON and offers a footer
 * action to add one. getListData digs the "authorized_consenters" array out of the screen's
 * "screen_data" object. setDataRows reads the inherited recentDataArray and turns each object into
 * a row titled with the full name and described by the home phone, after writing an accessibility
 * label into that same object. The footer shows its add label only when a screen named
 * "AccountAuthorizedConsenterNew" exists, and tapping it opens that screen modally.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.extensions.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizedConsentersListViewController extends ListViewController
{
    public static final String NAME = "AuthorizedConsentersListViewController";

    @Override
    public void setDataRows()
    {
        JSONArray recentDataArray = this.recentDataArray;

        // Returning before the clear below keeps whatever rows were built last time when no data
        // is present.
        if (recentDataArray == null)
        {
            // We do not have data
            return;
        }

        // Reset table rows
        tableRows.clear();

        // For each data row (element in data array)
        for (int index= 0; index < recentDataArray.length(); index++)
        {
            JSONObject rowData = recentDataArray.optJSONObject(index);

            // Elements that are not JSON objects are skipped, so the row count can be smaller than
            // the array length; missing name or phone keys become empty strings through optString,
            // giving for example "A " when only first_nm is "A".
            if (rowData != null)
            {
                // First and last names
                String firstAndLastName = rowData.optString("first_nm") + " " + rowData.optString("last_nm");

                // Authorized consenters phone
                String authorizedConsentersPhone = rowData.optString("home_phone");

                // Update row data with cell data to correctly present accessibility information
                String accessibilityLabel = buildAccessibilityString(firstAndLastName, authorizedConsentersPhone);
                augmentEntryWithAccessibility(rowData, accessibilityLabel);

                // Table row to add to the table row data array
                TableRowData currentRowData = new TableRowData(firstAndLastName, // Title
                        authorizedConsentersPhone, // Description
                        rowData, //RowData
                        this); // Controller

                // Add new row to table rows array
                tableRows.add(currentRowData);
            }
        }
    }
    
    @Override
    public JSONArray getListData()
    {
        // Yields null when "screen_data" is absent or not a JSONObject, or when it has no
        // "authorized_consenters" array.
        if (screenData.data.containsKey("screen_data"))
        {
            Object screenDataObject = screenData.data.get("screen_data");

            if (screenDataObject instanceof JSONObject)
            {
                return ((JSONObject)screenDataObject).optJSONArray("authorized_consenters");
            }
        }

        return null;
    }
    
    @Override
    public String footerAddText()
    {
        // An empty string is returned when the add screen is not defined.
        if (ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew") != null)
        {
            return ApiInstance.activityHelper.getLocalizedString("Add an authorized consenter");
        }
        else
        {
            return "";
        }
    }
    
    @Override
    public void onFooterButtonTapped()
    {
        //get Account Authorized Consenter new screen
        Screen accountAuthorizedConsenterNewScreen = ApiInstance.data.getScreenByName("AccountAuthorizedConsenterNew");

        //add new screen
        BaseViewController authorizedConsenterNewViewController = new AuthorizedConsenterNewViewController();
        authorizedConsenterNewViewController.screenData = accountAuthorizedConsenterNewScreen;
        navigationController.showModalScreen(authorizedConsenterNewViewController, null);
    }

    /**
     * Nests the label as cell data, then accessibility data, then label under the entry, replacing
     * any value already stored under the cell data key; a JSONException is only logged, leaving
     * the entry without the new node.
     */
    private void augmentEntryWithAccessibility(JSONObject entryJson, String label)
    {
        JSONObject accessibilityNode = new JSONObject();
        JSONObject dataNode = new JSONObject();

        try
        {
            dataNode.put(TableRowData.ACCESSIBILITY_LABEL_KEY, label);
            accessibilityNode.put(TableRowData.ACCESSIBILITY_DATA_KEY, dataNode);

            entryJson.put(TableRowData.CELL_DATA_KEY, accessibilityNode);
        }
        catch (JSONException e)
        {
            Logger.TDLogE(this, e.getMessage());
        }
    }

    /**
     * For title "A B" and details "123" this yields the localized "Button", then ". A B. 123. ",
     * then the localized edit hint, a space and the localized double tap hint.
     */
    private String buildAccessibilityString(String title, String details)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(StringUtils.localized("Button"))
                .append(". ")
                .append(title)
                .append(". ")
                .append(details)
                .append(". ")
                .append(StringUtils.localized("To edit authorized consenter"))
                .append(" ")
                .append(StringUtils.localized("Double tap to activate"));

        return builder.toString();
    }
}
