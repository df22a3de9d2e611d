/*
 * Searches allergies by name on a background task and opens the add-allergy screen for the row the
 * user picks. Each non-empty search term is stored as lastSearchTerm and starts a new
 * SearchAllergyTask. A task's result is shown only if its term still equals lastSearchTerm.
 * Selecting a row pushes AddAllergyViewController, prefilled from selectionParams.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchAllergyViewController extends SearchViewController {
    public static final String NAME = "SearchAllergyViewController";
    /**
     * The newest search term. Results from older tasks are compared against it and dropped when
     * they no longer match.
     */
    private String lastSearchTerm = "";

    @Override
    public void reloadData(String searchTerm) {
        super.reloadData(searchTerm);
        // An empty term cancels the display: the loader stops and the results are cleared at once.
        // Any task still running then finds its term no longer matches.
        if (searchTerm.length() > 0) {
            this.lastSearchTerm = searchTerm;
            new SearchAllergyTask().execute(this.lastSearchTerm);
            return;
        }
        this.lastSearchTerm = "";
        searchField.stopLoading();
        filteredArray.clear();
        this.searchResultsAdapter.notifyDataSetChanged();
    }

    @Override
    public String getTextForIndex(int i) {
        return filteredArray.get(i).optString("name");
    }

    @Override
    public void onRowSelected(int i) {
        super.onRowSelected(i);
        pushNextScreen();
    }

    /**
     * Fills the reactant name from the selection and passes the selection as screen_data. The new
     * screen keeps this screen's delegate, so the add screen reports to the same place.
     */
    private void pushNextScreen() {
        Screen screenByName = ApiInstance.data.getScreenByName("AddAllergy");
        if (screenByName == null) {
            return;
        }
        Field fieldByName = Field.getFieldByName(screenByName.fields, "allergy_reactantName");
        if (!(this.selectionParams == null || fieldByName == null)) {
            fieldByName.text = this.selectionParams.optString("name");
        }
        screenByName.data.put("screen_data", this.selectionParams);
        screenByName.delegate = this.screenData.delegate;
        BaseViewController identifierController = new AddAllergyViewController();
        identifierController.screenData = screenByName;
        this.navigationController.pushViewController(identifierController, true);
    }

    /**
     * The loader starts on the main thread before the request. The response pair carries the term
     * it answered, which lets onPostExecute drop stale results.
     */
    private class SearchAllergyTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SearchAllergyViewController.this.searchField.startLoading();
        }

        @Override
        protected Pair<String, JSONObject> doInBackground(String... terms) {
            UtilsKt.setThreadName("SearchAllergyTask");
            String searchTerm = terms[0];
            // Calls the allergy search endpoint on the background thread with the single term
            // given to execute.
            return ApiInstance.gardafenAPI.searchEHRItem(SearchAllergyViewController.this.mainAct, searchTerm, "/ehr/allergy_search_v2");
        }

        @Override
        protected void onPostExecute(Pair<String, JSONObject> pair) {
            super.onPostExecute(pair);
            String searchTerm = (String) pair.first;
            // A null term in the pair only stops the loader and leaves the current results as they
            // are.
            if (searchTerm == null) {
                SearchAllergyViewController.this.searchField.stopLoading();
            } else if (searchTerm.equals(SearchAllergyViewController.this.lastSearchTerm)) {
                SearchAllergyViewController.this.searchField.stopLoading();
                try {
                    // getJSONArray and getJSONObject throw on missing or malformed data. The catch
                    // below then clears the results, so a bad response shows an empty list rather
                    // than stale rows.
                    JSONArray allergies = ((JSONObject) pair.second).getJSONArray("medical_allergies");
                    SearchAllergyViewController.this.filteredArray.clear();
                    for (int i = 0; i < allergies.length(); i++) {
                        SearchAllergyViewController.this.filteredArray.add(allergies.getJSONObject(i));
                    }
                    SearchAllergyViewController.this.searchResultsAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    SearchAllergyViewController.this.searchField.stopLoading();
                    SearchAllergyViewController.this.filteredArray.clear();
                    SearchAllergyViewController.this.searchResultsAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
