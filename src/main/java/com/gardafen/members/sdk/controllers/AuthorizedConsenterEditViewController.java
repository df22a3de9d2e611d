/*
 * Pre-fills the consenter edit form from the consenter tapped in the list, and goes back to the
 * list after a successful save. Before the base setup runs, setupScreenWithData copies each key of
 * "selectedData" that matches a field name into that field's text, so the base class receives
 * fields that are already filled.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

/**
 * Edit form of one authorized consenter, opened from AuthorizedConsentersListViewController; posts
 * the form and pops back to the list on success.
 */
public final class AuthorizedConsenterEditViewController extends BaseViewController {

    public static final String NAME = "AuthorizedConsenterEditViewController";

    @Override
    public void setupScreenWithData(Screen screenData) {
        Object screenDataObj = screenData.data.get("screen_data");

        if (screenDataObj instanceof JSONObject) {
            JSONObject selectedConsenter = ((JSONObject) screenDataObj).optJSONObject("selectedData");

            // Populate the tapped consenter's data (first_nm, last_nm, home_phone) into the fields of the same name
            if (selectedConsenter != null) {
                for (Field field : screenData.fields) {
                    // Keys with no matching field are ignored, and fields with no matching key
                    // keep the text they already had.
                    if (selectedConsenter.has(field.name)) {
                        field.text = selectedConsenter.optString(field.name);
                    }
                }
            }
        }
        // The base setup runs last so that it sees the texts written above.
        super.setupScreenWithData(screenData);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        mainAct.navigationController.popScreen(true, false, null);
    }
}
