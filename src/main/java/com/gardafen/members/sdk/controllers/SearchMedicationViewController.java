/*
 * Searches medications as the user types and opens an add-medication screen for the chosen result.
 * reloadData starts a background SearchMedicationTask for each non-empty term and records that
 * term in lastSearchTerm. When a reply arrives, onPostExecute drops it unless its term still
 * matches lastSearchTerm, so only the newest search fills filteredArray and refreshes the adapter.
 * An empty term clears the list at once. Selecting a row pushes an AddMedicationViewController
 * with the selection stored in its screen data and its name pre-filled.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMedicationViewController extends SearchViewController {
    public static final String NAME = "SearchMedicationViewController";
    private String lastSearchTerm = "";
    /**
     * Keeps the most recent task; this class never reads it, but the treatment subclass uses it to
     * cancel an unfinished search.
     */
    AsyncTask<String, Void, Pair<String, JSONObject>> searchTask;

    @Override
    public String getTextForIndex(int index) {
        // optString yields an empty string when a result has no "name" key, so such a row shows
        // blank instead of throwing.
        return filteredArray.get(index).optString("name");
    }

    @Override
    public void reloadData(String searchTerm) {
        super.reloadData(searchTerm);
        if (searchTerm.length() > 0) {
            // Must be set before the task starts, because onPostExecute compares replies against
            // it. Typing "asp" then "aspi" starts two tasks, and a late "asp" reply is then
            // ignored.
            lastSearchTerm = searchTerm;
            searchTask = (new SearchMedicationTask()).execute(new String[]{searchTerm});
        } else {
            // Searches only run for non-empty terms, so after this reset no in-flight reply can
            // match and none will repopulate the cleared list.
            lastSearchTerm = "";
            this.searchField.stopLoading();
            this.filteredArray.clear();
            this.searchResultsAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onRowSelected(int row) {
        super.onRowSelected(row);
        this.pushNextScreen();
    }

    private void pushNextScreen() {
        Screen nextScreen = ApiInstance.data.getScreenByName("AddMedication");
        // Without an "AddMedication" screen definition, selecting a row does nothing.
        if (nextScreen == null) {
            return;
        }

        AddMedicationViewController controller = new AddMedicationViewController();
        controller.screenData = nextScreen;
        // The next screen receives the whole selected result object under "screen_data", which may
        // be null if nothing was selected.
        nextScreen.data.put("screen_data", this.selectionParams);
        controller.screenData.delegate = this.screenData.delegate;
        Field field = Field.getFieldByName(controller.screenData.fields, "medication_name");
        // The name is pre-filled only when there is a selection and the next screen has a
        // "medication_name" field.
        if (this.selectionParams != null && field != null) {
            field.text = selectionParams.optString("name");
        }

        this.navigationController.pushViewController(controller, true);
    }

    protected class SearchMedicationTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {

        protected void onPreExecute() {
            super.onPreExecute();
            SearchMedicationViewController.this.searchField.startLoading();
        }

        protected Pair<String, JSONObject> doInBackground(String... searchTerms) {
            UtilsKt.setThreadName("SearchMedicationTask");
            // Runs off the main thread. The reply pairs the term it answers (first) with the
            // response body (second). A null first marks a failed request.
            return ApiInstance.gardafenAPI.searchEHRItem(SearchMedicationViewController.this.mainAct, searchTerms[0], "ehr/drug_search");
        }

        protected void onPostExecute(Pair<String, JSONObject> resultPair) {
            super.onPostExecute(resultPair);
            if (resultPair.first == null) {
                // On failure the spinner stops and the previous results stay on screen.
                SearchMedicationViewController.this.searchField.stopLoading();
            } else {
                // Ignore results that belong to an outdated search term
                if (!((String) resultPair.first).equals(SearchMedicationViewController.this.lastSearchTerm)) {
                    // A newer task is still running and will stop the spinner itself, so a stale
                    // reply leaves the loading state alone.
                    return;
                }

                SearchMedicationViewController.this.searchField.stopLoading();

                try {
                    // getJSONArray throws when "data" is missing or not an array, which sends
                    // control to the catch below.
                    JSONArray medTreatmentArray = ((JSONObject) resultPair.second).getJSONArray("data");
                    SearchMedicationViewController.this.filteredArray.clear();

                    for (int i = 0; i < medTreatmentArray.length(); ++i) {
                        SearchMedicationViewController.this.filteredArray.add(medTreatmentArray.getJSONObject(i));
                    }

                    SearchMedicationViewController.this.searchResultsAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    SearchMedicationViewController.this.searchField.stopLoading();
                    SearchMedicationViewController.this.filteredArray.clear();
                    SearchMedicationViewController.this.searchResultsAdapter.notifyDataSetChanged();
                }

            }
        }
    }
}
