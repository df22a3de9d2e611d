/*
 * Employer lookup for a registration search screen. Each text change clears any previous
 * selection; once at least three characters are typed, it fetches matching companies on a
 * background task and fills the shared result list, while shorter input empties the list. Rows
 * display each result's tag_name, and actions that need a chosen company are blocked with an error
 * while none is selected.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployerSearchViewController extends SearchViewController {

    public static final String NAME = "EmployerSearchViewController";

    @Override
    public void reloadData(String text) {
        super.reloadData(text);
        // Any edit discards the earlier selection, so handleAction refuses to proceed until a
        // result is picked again.
        selectionParams = null;
        // Below three characters no request is sent; for example, "ab" clears the results and
        // "abc" starts a lookup.
        if (text.length() >= 3) {
            LookupCompanyTask task = new LookupCompanyTask();
            task.execute(text);
        } else {
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a loading indicator on the search field, calls lookupCompanyByTag off the main thread
     * with the typed text, and replaces the results on success.
     */
    private class LookupCompanyTask extends AsyncTask<String, Void, Pair<Boolean, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<Boolean, JSONObject> doInBackground(String... params) {
            UtilsKt.setThreadName("LookupCompanyTask");
            return ApiInstance.gardafenAPI.lookupCompanyByTag(mainAct, params[0]);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, JSONObject> result) {
            super.onPostExecute(result);
            searchField.stopLoading();
            // The length is checked again because the user may have deleted characters while the
            // request ran. A failed request leaves the old list untouched.
            if (result.first && searchField.getText().length() >= 3) {
                try {
                    JSONArray companiesJSONArray = result.second.getJSONArray("tags");
                    filteredArray.clear();
                    for (int i = 0; i < companiesJSONArray.length(); i++) {
                        JSONObject obj = companiesJSONArray.getJSONObject(i);
                        filteredArray.add(obj);
                    }
                    searchResultsAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    filteredArray.clear();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String getTextForIndex(int indexPath) {
        // An out-of-range index throws inside the try and falls through to an empty string.
        try {
            JSONObject obj = filteredArray.get(indexPath);
            return obj.optString("tag_name");
        } catch (Exception ex) {
        }
        return "";
    }

    @Override
    public void handleAction(Action action, Field field) {
        // if the action type is supposed to load a search results screen but we don't have a company selected, show error
        if ((field != null && action.type.equals("url") && selectionParams == null) || screenData.name.equals("ActivationLookup") && selectionParams == null && action.value.contains("registrations_search_results")) {
            activity.showError(ApiInstance.activityHelper.getLocalizedString("A valid company name must be selected"));
        } else {
            super.handleAction(action, field);
        }
    }
}
