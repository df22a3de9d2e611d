/*
 * Runs a pharmacy search screen where the user picks a search mode (recent pharmacies, current
 * location, zip code or city/state) from a dropdown, and the matching handler adjusts the form
 * icons and resets the table. A search button or input action builds a parameter map for that mode
 * and runs SearchPharmaciesTask, which posts it off the UI thread and parses the response into
 * Pharmacy objects. Back on the UI thread, the task replaces the shared pharmacy lists, rebuilds
 * tableRows, and either pushes the map screen or shows a no-results alert. Picking a row goes
 * through validateFieldCompletion's state check, then addParamsToUrlRequest sends the pharmacy's
 * identifiers and a formatted display text. The shared state is searchType, didSearch,
 * currentState, selectedCity and the two pharmacy lists.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.concurrency.UtilsKt;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PharmacyUtils;
import com.gardafen.members.sdk.utils.UrlParamsUtils;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list screen whose rows come either from the recent-pharmacy data carried in the screen or from
 * the latest search results.
 */
public class PharmacySearchViewController extends ListViewController {

// region Variables

    public static final String NAME = "PharmacySearchViewController";

    /**
     * Display const used for search
     */
    private static final String CURRENT_LOCATION = "Current Location";
    /**
     * Latest search results, filled only in onPostExecute on the UI thread; when non-empty they
     * take precedence over recentPharmacies in preparePharmaciesList.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /**
     * Parsed from recentDataArray by setDataRows, and cleared whenever a search succeeds or the
     * mode is reset.
     */
    public ArrayList<Pharmacy> recentPharmacies = new ArrayList<>();
    /**
     * Set from the "state" URL parameter in onStart; sent as the Address for location searches and
     * used as the fallback state for city and zip searches.
     */
    private String currentState = "";
    /**
     * Written by searchByCity immediately before getSearchParamsByCity reads it.
     */
    private String selectedCity = "";
    /**
     * Null when the screen has no "searchBy" text-field container; dropDownItemSelected then
     * ignores every selection, and isRecentData falls back to recentDataArray.
     */
    private FormTextFieldContainer searchByContainer;
    /**
     * Updated on each searchBy selection and read by handleInput, doSearch, updateTableFooter and
     * the background task.
     */
    private SEARCH_TYPE searchType = SEARCH_TYPE.NO_SELECTION;
    /**
     * Becomes true once any search finishes, successful or not; the footer stays hidden until
     * then.
     */
    private boolean didSearch;

// endregion Variables

// region Overridden Methods

    @Override
    public void setupScreenWithData(Screen screen) {
        // populate state field before super.setupScreenWithData()
        for (Conditional c : screen.conditionals) {
            for (Field f : c.fields) {
                // Every conditional's fields are scanned, so each "state" field receives the same
                // value; the text is left as is when the request carries no state parameter.
                if (f.name.equals("state")) {
                    if (urlRequest.params.containsKey("state")) {
                        f.text = urlRequest.params.get("state").toString();
                    }
                }
            }
        }

        super.setupScreenWithData(screen);

        // Only a view that is a FormTextFieldContainer is kept, because dropDownItemSelected
        // compares incoming containers against this reference.
        Field searchByField = Field.getFieldByName(screen.fields, "searchBy");
        if (searchByField != null 
                && searchByField.view != null
                && searchByField.view instanceof FormTextFieldContainer) {
            searchByContainer = (FormTextFieldContainer) searchByField.view;
        }

        // Set CVS Impressions Listener
        rootScrollView.setTableRowImpressionsListener(row -> {
            // Impressions for CVS Pharmacies
            if (ApiInstance.activityHelper != null) {
                // The row argument isn't inspected, so every impression callback reports the same
                // category, action and label; tracking is skipped when activityHelper is null.
                ApiInstance.activityHelper.trackEvent("Branded Pharmacy",
                        "PharmacySearch",
                        "cvs");
            }
        });
    }

    @Override
    public boolean hasMoreResults() {
        // Counts the recent list in recent mode when it has entries, otherwise the search list;
        // e.g. 45 results with numberOfRows 20 gives true, and two empty lists give size 0 and
        // false.
        int size = 0;
        if (isRecentData() && recentPharmacies.size() != 0) {
            size = recentPharmacies.size();
        } else if (pharmacies.size() != 0) {
            size = pharmacies.size();
        }

        return size > numberOfRows;
    }

    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        super.addParamsToUrlRequest(urlRequest);

        // The vendor id and vendor code are sent only as a pair; if either key is missing,
        // pharmacy_id is sent alone instead.
        if (selectedData.containsKey("erx_vendor_id") && selectedData.containsKey
                ("erx_vendor_code")) {
            urlRequest.params.put("erx_vendor_id", selectedData.get("erx_vendor_id"));
            urlRequest.params.put("erx_vendor_code", selectedData.get("erx_vendor_code"));
        } else {
            urlRequest.params.put("pharmacy_id", selectedData.get("pharmacy_id"));
        }

        String viewParameterName = "pharmacy_view";
        // Values that aren't Strings, such as a number or JSON null, become an empty string rather
        // than their text.
        String storeName = selectedData.get("StoreName") instanceof String ?
                selectedData.get("StoreName").toString() : "";
        String phone = selectedData.get("PrimaryPhone") instanceof String ?
                selectedData.get("PrimaryPhone").toString() : "";
        // Only a bare 10-character phone is formatted, e.g. "5551234567" becomes "(555) 123-4567";
        // any other length, including an already formatted number, yields "" so no phone appears
        // in the view text.
        if (phone.length() == 10) {
            phone = "(" + phone.substring(0, 3) + ") " +
                    phone.substring(3, 6) + "-" + phone.substring(6, phone.length());
        } else {
            phone = "";
        }
        // Each address part goes through the same String check, so a missing or non-string part
        // reaches getPharmacyViewText as "".
        String viewParameterValue = UrlParamsUtils.getPharmacyViewText(storeName,
                selectedData.get("Address|AddressLine1") instanceof String ?
                        selectedData.get("Address|AddressLine1").toString() : "",
                selectedData.get("Address|AddressLine2") instanceof String ?
                        selectedData.get("Address|AddressLine2").toString() : "",
                selectedData.get("Address|City") instanceof String ?
                        selectedData.get("Address|City").toString() : "",
                selectedData.get("Address|State") instanceof String ?
                        selectedData.get("Address|State").toString() : "",
                selectedData.get("Address|ZipCode") instanceof String ?
                        selectedData.get("Address|ZipCode").toString() : "",
                phone);
        urlRequest.params.put(viewParameterName, viewParameterValue);

    }

    @Override
    @Nullable
    public JSONArray getListData() {
        // Returns null when screen_data is absent or not a JSONObject, and an empty array when it
        // is an object without a "pharmacies" array.
        if (screenData.data.containsKey("screen_data")) {
            Object obj = screenData.data.get("screen_data");
            if (obj instanceof JSONObject) {
                JSONArray array = ((JSONObject) obj).optJSONArray("pharmacies");
                JSONArray listData = new JSONArray();

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) {
                            // Each item is normalised through setPharmacyInfo and serialised back
                            // to JSON, so list rows share the detail screen's key layout.
                            HashMap<String, Object> data = PharmacyDetailViewController
                                    .setPharmacyInfo(item);
                            // An item that fails conversion is skipped, so the result can hold
                            // fewer entries than the source array.
                            try {
                                listData.put(JSON.toJSON(data));
                            } catch (Exception ignored) {

                            }
                        }
                    }
                }
                return listData;
            }
        }
        return null;
    }

    @Override
    public void setDataRows() {
        // Only the recent list is rebuilt here; a non-empty pharmacies list still wins when
        // preparePharmaciesList picks its source.
        setPharmaciesList(recentDataArray, recentPharmacies);
        preparePharmaciesList();
    }

    /**
     * Set Recent Pharmacies Data List
     *
     * @param data array containing pharmacy objects
     */
    public static void setPharmaciesList(JSONArray data, ArrayList<Pharmacy> list) {
        // The list is cleared before the null check, so null data leaves it empty; entries that
        // aren't JSON objects are skipped.
        list.clear();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject jsonObject = data.optJSONObject(i);
            if (jsonObject != null) {
                list.add(createPharmacyFromJson(jsonObject));
            }
        }
    }


    public void preparePharmaciesList() {
        // Rows come from exactly one list, the search results if there are any, else the recents,
        // and tableRows is rebuilt from scratch each time.
        ArrayList<Pharmacy> listToUse = recentPharmacies;
        if (!pharmacies.isEmpty()) {
            listToUse = pharmacies;
        }

        tableRows.clear();

        for (Pharmacy pharmacy : listToUse) {
            TableRowData data = new TableRowData(pharmacy.storeName, pharmacy.addressString,
                    pharmacy.rawData, this);

            // A JSON null comes through optString as the text "null", so both a missing and a null
            // distance leave the right label unset.
            if (!pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null")) {
                data.rightLabel = getPharmacyDistanceString(pharmacy.distance);
            }

            // cvs is the isBranded value for CVS
            data.isBranded = !pharmacy.isBranded.isEmpty() && pharmacy.isBranded.equals("cvs");

            // Only an exact "Y" sets the flag; "y", "N" or a missing key leave it false.
            data.is24hr = pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y");
            data.isMailOrder = pharmacy.rawData.optString("mail_order_flg").equals("Y");

            data.applyAccessibilityLabel(pharmacy);
            tableRows.add(data);
        }
    }

    @NonNull
    public static String getPharmacyDistanceString(String distance) {
        // The distance text is used as is, with no parsing or rounding: "1.25" becomes "1.25 mi".
        return distance + " mi";
    }

    @Override
    public void updateTableFooter() {
        // The footer appears only after a completed search outside recent mode; INVISIBLE keeps
        // its layout space.
        if (didSearch && searchType != SEARCH_TYPE.RECENT) {
            tableFooterView.setVisibility(View.VISIBLE);
        } else {
            tableFooterView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dropDownItemSelected(@Nullable FormTextFieldContainer fieldContainer,
                                     @NonNull String value,
                                     int position) {
        super.dropDownItemSelected(fieldContainer, value, position);

        // The super call runs for every dropdown, but only events from the searchBy container
        // continue past here.
        if (searchByContainer == null || fieldContainer != searchByContainer) {
            return;
        }

        // reset number of results on any search type selection
        maxRows = 20;

        // The type is stored before the animation check, so handleInput and doSearch see the new
        // mode even when the table isn't reset below.
        searchType = SEARCH_TYPE.fromString(searchByContainer.getFieldValue());

        // if in the middle of animation, drop out
        if (navigationController.isAnimating) {
            // Returning here leaves the lists, the table and the footer unchanged.
            return;
        }

        // clearTable() before the lists are reset below
        clearTable();

        // Matching is by exact display text; a non-empty value outside these four cases changes
        // nothing but the footer.
        if (searchByContainer.getFieldValue().equals(CURRENT_LOCATION)) {

            onCurrentLocationSelected(fieldContainer);

        } else if (searchByContainer.getFieldValue().equals("Zip Code")) {

            onZipCodeSelected(fieldContainer);

        } else if (searchByContainer.getFieldValue().equals("City/State")) {

            onCitySelected(fieldContainer);

        } else if (searchByContainer.getFieldValue().equals("Recent Pharmacies")) {

            // reset to show the recent list
            resetRecent();

        } else if (searchByContainer.getFieldValue().isEmpty()) {

            // reset results
            resetResults(fieldContainer);
        }

        // Recomputed after every branch, since the branches clear or refill the data that decides
        // the footer.
        updateTableFooter();
    }

    @Override
    public boolean handleInput(FormTextFieldContainer field) {
        // The super result is ignored, so this method always reports the input as handled.
        super.handleInput(field);

        switch (searchType) {
            // For location searches the work runs through the permission callbacks, and
            // onLocationReceived starts the task.
            case CURRENT_LOCATION:
                // Do Nothing yet.
                // The permission response takes care of update
                break;
            case ZIPCODE:
                searchByZipCode();
                break;
            case CITYSTATE:
                searchByCity();
                break;
            case RECENT:
            case NO_SELECTION:
                break;
        }


        return true; // done executing
    }

    @Override
    public void onStart(@NonNull ScreenActivityType activityType,
                        @Nullable HashMap<ScreenTransitionDataKey, Object> data) {
        super.onStart(activityType, data);

        // Cleared on each start, so a row chosen before leaving the screen isn't checked again by
        // validateFieldCompletion.
        selectedRow = null;
        // Only a String parameter replaces currentState; otherwise the earlier value, initially
        // "", stays.
        if (urlRequest.params.get("state") instanceof String) {
            currentState = (String) urlRequest.params.get("state");
        }

    }

    @Override
    public boolean validateFieldCompletion() {
        // searchByCity and searchByZipCode also call this; with no selected row only the super
        // result counts.
        boolean result = super.validateFieldCompletion();

        // Check state to make sure selected pharmacy is in same state
        if (selectedRow != null && result) {
            if (urlRequest.params.get("state") instanceof String) {
                String currentUserState = (String) urlRequest.params.get("state");
                // The row's tag holds its TableRowData, whose rawData is the pharmacy JSON the
                // checks read from.
                String pharmacyState =
                        ((TableRowData) selectedRow.getTag(R.id.table_row_key)).rawData
                                .optString("Address|State");
                boolean isMailOrderPharm =
                        ((TableRowData) selectedRow.getTag(R.id.table_row_key)).rawData
                                .optString("mail_order_flg").equals("Y");
                JSONArray serviceableProvinces = ((TableRowData) selectedRow.getTag(R.id
                        .table_row_key)).rawData
                        .optJSONArray("serviceable_provinces");

                String errorMessage = "";

                // Mail-order pharmacies with a province list are checked case-insensitively
                // against the list's JSON text, e.g. state "ON" against ["ON","BC"] passes;
                // mail-order ones without a list fall to the state equality check.
                if (isMailOrderPharm && serviceableProvinces != null) {
                    if (!serviceableProvinces.toString().toLowerCase(Locale.ENGLISH)
                            .contains(currentUserState.toLowerCase(Locale.ENGLISH))) {
                        errorMessage = ApiInstance.activityHelper.getLocalizedString("The pharmacy you've" +
                                " selected doesn't have coverage in your state/province.");
                    }
                } else if (!currentUserState.toLowerCase(Locale.ENGLISH).equals
                        (pharmacyState.toLowerCase(Locale.ENGLISH))) {
                    errorMessage = ApiInstance.activityHelper.getLocalizedString("The pharmacy you select must be in the same state/province as your visit.");
                }

                if (!errorMessage.isEmpty()) {
                    // With TalkBack on, the message is wrapped in the "1 of 1: %s" template before
                    // display.
                    if (ApiInstance.isTalkbackEnabled()) {
                        errorMessage = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s",
                                errorMessage);
                    }

                    // On a mismatch the row spinner stops and the selection is dropped before the
                    // error shows, so the next tap starts clean.
                    ListViewController.stopRowActivityIndicatorView(selectedRow);
                    selectedRow = null;
                    activity.showError(errorMessage);
                    return false;
                } else {
                    // Reached only when super passed and the pharmacy is in range.
                    return true;
                }
            } else {
                // We really need a state to check if we should be submitting this form
                ListViewController.startRowActivityIndicatorView(selectedRow);
            }
        }

        return result;
    }

    @Override
    public void actionSuccessCompletion(@NonNull URLResponse response) {
        if (selectedRow != null) {
            // Stops the spinner started on the tapped row.
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        }

        // The modal closes and the delegate reloads only for a ListViewAction delegate and a
        // response with no follow-up screens.
        if (screenData.delegate != null && screenData.delegate instanceof ListViewAction
                // after tapping the Select button, this will also get called, so avoid going
                // back to home
                && response.responseScreens.size() == 0) {
            // Successfully added row. Close delegate's modal view controller
            // and inform delegate that it can reload with data
            ((ListViewAction) screenData.delegate).reloadWithData(response.responseJSON);

            // dismiss for current screen (ie Pharmacy Search modal screen)
            mainAct.navigationController.hideModalScreen(true);
        }
        // called at end because it can push corresponding update screen, which should be next
        // modal screen shown
        super.actionSuccessCompletion(response);
    }

    @Override
    public void actionFailureCompletion(@NonNull com.gardafen.members.sdk.api.Error error) {
        if (selectedRow != null) {
            // The row spinner stops before the base class handles the error.
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        }

        super.actionFailureCompletion(error);
    }

    @Override
    public String locationAlertMessage() {
        // Localized text shown when asking for location access.
        return ApiInstance.activityHelper.getLocalizedString(
                "Allowing location services will make it " +
                "easier to find your local pharmacy.");
    }

    @Override
    public void invokeSelector(String selectorName) {
        // The search buttons route here, so a search runs instead of a direct push; the map screen
        // is pushed later from onPostExecute.
        if (selectorName.equals("pushMapScreen:")) {
            doSearch();
        } else {
            super.invokeSelector(selectorName);
        }
    }

    @Override
    public void onLocationReceived(@NonNull Location location) {
        super.onLocationReceived(location);
        Logger.TDLogI(this, " onLocationReceived: " + location);

        // The network is checked first; the parameters are built on the UI thread from the last
        // fetched location.
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError();
            return;
        }
        new SearchPharmaciesTask().execute(getSearchParamsByLocation());
    }


// endregion Overridden Methods

// region Public Methods

    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " onLocationPermissionGranted()");

        // stopLoading and startLoading go to the location handler as callbacks, so the
        // search-button spinners can follow the location fetch.
        mainAct.locationHandler.getLastLocation(
                this,
                this::stopLoading,
                this::startLoading,
                null);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        Logger.TDLogI(this, " step4 location permissions DENIED");
        // No search follows a denial, so any search-button spinner is stopped here.
        stopLoading();
    }

// endregion Public Methods

// region Private Methods

    /**
     * Reset header/table when the search criteria is cleared
     *
     * @param fieldContainer the search field
     */
    private void resetResults(FormTextFieldContainer fieldContainer) {
        // Empties both lists and the rows and hides the search field's icon; the caller then
        // updates the footer.
        recentPharmacies.clear();
        pharmacies.clear();
        tableRows.clear();
        fieldContainer.getLeftIcon().setVisibility(View.GONE);
        clearTable();
    }

    /**
     * Location Option is selected from Drop down box.
     *
     * @param fieldContainer the search field
     */
    private void onCurrentLocationSelected(FormTextFieldContainer fieldContainer) {
        if (fieldContainer != null) {
            // Icon size and offset scale with ApiInstance.density, e.g. 10 and -4 become 30 and
            // -12 at density 3.
            fieldContainer.setLeftIconDrawable(R.drawable.icn_location_1,
                    Math.round(ApiInstance.density * 10),
                    -Math.round(ApiInstance.density * 4));
        }

        for (Field field : screenData.fields) {
            // Exact, case-sensitive match; getSearchRadius finds the same field through a
            // lower-cased comparison.
            if (field.name.equals("currentLocation.radius")) {
                if (field.view != null && field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer locationFieldContainer = (FormTextFieldContainer)
                            field.view;

                    locationFieldContainer.setLeftIconDrawable(R.drawable.icn_radius,
                            Math.round(ApiInstance.density * 10),
                            -Math.round(ApiInstance.density * 4));
                }
            }
        }
    }

    /**
     * Show user previous 'Recent Pharmacies'
     */
    private void resetRecent() {
        // Both lists are cleared and the recents re-read from the screen data, so the rebuilt rows
        // come only from recents.
        pharmacies.clear();
        recentPharmacies.clear();
        recentDataArray = getListData();
        setDataRows();
        reloadTable();
    }

    /**
     * Zip Code Option is selected from Drop down box.
     *
     * @param fieldContainer the search field
     */
    private void onZipCodeSelected(FormTextFieldContainer fieldContainer) {
        // Zip mode shows no icon on the search field; only the radius field gets one.
        fieldContainer.getLeftIcon().setVisibility(View.GONE);

        for (Field field : screenData.fields) {
            if (field.name.equals("zipcode.radius")) {
                if (field.view != null && field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer locationFieldContainer = (FormTextFieldContainer)
                            field.view;
                    locationFieldContainer.setLeftIconDrawable(R.drawable.icn_radius,
                            Math.round(ApiInstance.density * 10),
                            -Math.round(ApiInstance.density * 4));
                }
            }
        }
    }

    /**
     * City Option is selected from Drop down box.
     *
     * @param fieldContainer the search field
     */
    private void onCitySelected(FormTextFieldContainer fieldContainer) {
        fieldContainer.getLeftIcon().setVisibility(View.GONE);

        for (Field field : screenData.fields) {
            if (field.name.equals("city.radius")) {
                if (field.view != null && field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer locationFieldContainer = (FormTextFieldContainer)
                            field.view;
                    locationFieldContainer.setLeftIconDrawable(R.drawable.icn_radius,
                            Math.round(ApiInstance.density * 10),
                            -Math.round(ApiInstance.density * 4));
                }
            }
        }
    }

    /**
     * SearchPharmacies by City.
     * Validate the data and perform Search
     */
    private void searchByCity() {

        // Validation, then the network check, run before any field is read; an empty city returns
        // without a message.
        if (!validateFieldCompletion()) {
            return;
        }

        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError();
            return;
        }

        View cityField = fields.get("city");
        if (cityField != null && cityField instanceof FormTextFieldContainer) {
            FormTextFieldContainer cityFieldContainer = (FormTextFieldContainer) cityField;

            String city = cityFieldContainer.getText();

            if (city.isEmpty()) {
                return;
            }

            //Regex to check for the digits.
            Pattern digitCheck = Pattern.compile(".*\\d+.*");
            Matcher matcher;
            String errorMessage;
            matcher = digitCheck.matcher(city);
            // matches() on ".*\d+.*" rejects a digit anywhere, so "St 2 Paul" fails and "Saint
            // Paul" passes.
            if (matcher.matches()) {
                errorMessage = ApiInstance.activityHelper.getLocalizedString(
                        "City field can not accept numbers. Please spell out all words.");
                if (ApiInstance.isTalkbackEnabled()) {
                    errorMessage = ApiInstance.activityHelper.getLocalizedString("1 of 1: %s",
                            errorMessage);
                }
                activity.showError(errorMessage);
                return;
            }

            // Each new search starts again from 20 visible rows.
            maxRows = 20;

            //Perform Radius Search with set city
            this.selectedCity = city;
            // selectedCity must be set before this call, because getSearchParamsByCity reads it.
            new SearchPharmaciesTask().execute(getSearchParamsByCity());
        }
    }

    /**
     * Search Pharmacies by ZipCode.
     * Validate the data and perform Search
     */
    private void searchByZipCode() {
        if (!validateFieldCompletion()) {
            return;
        }

        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError();
            return;
        }

        // Each new search starts again from 20 visible rows.
        maxRows = 20;

        new SearchPharmaciesTask().execute(getSearchParamsByZip());
    }

    /**
     * Get Search radius based on user selection
     *
     * @param SearchType type of search option selected
     * @return search Radius
     */
    private int getSearchRadius(SEARCH_TYPE SearchType) {
        // Recent and no-selection modes leave the key empty, so no field matches and the default 5
        // is returned.
        String key = "";
        switch (SearchType) {
            case CURRENT_LOCATION:
                key = "currentlocation.radius";
                break;
            case ZIPCODE:
                key = "zipcode.radius";
                break;
            case CITYSTATE:
                key = "city.radius";
                break;
            case RECENT:
            case NO_SELECTION:
                break;
        }

        // find screen-specific value for key
        int radius = 5;
        // Field names are lower-cased before comparison; if several fields match, the last one
        // sets the radius.
        for (Field field : screenData.fields) {
            if (field.name.toLowerCase().equals(key)) {
                if (field.view != null && field.view instanceof FormTextFieldContainer) {
                    FormTextFieldContainer radiusFieldContainer = (FormTextFieldContainer)
                            field.view;
                    try {
                        // Example: "10 Miles" becomes "10 miles", then "10"; "500 meters" becomes
                        // 500 with the unit dropped; "Any" or "" fails to parse and gives 5.
                        String radiusStr = radiusFieldContainer.getFieldValue()
                                .toLowerCase()
                                .replace(" miles", "")
                                .toLowerCase()
                                .replace(" meters", "");
                        radius = Integer.parseInt(radiusStr);
                    } catch (NumberFormatException e) {
                        Logger.TDLogE(this, " Search radius format exception");
                        radius = 5;
                    }
                }
            }
        }

        return radius;
    }

    /**
     * Search Pharmacy params by City
     */
    private HashMap getSearchParamsByCity() {
        // Every search sends ForConsult "true" and asks for at most 100 results.
        HashMap params = new HashMap();
        params.put("ForConsult", "true"); // this param is needed for the back-end

        // past states
        String state = this.currentState;

        // current state
        if (screenData.delegate != null) {
            View stateViewObj = fields.get("state");
            if (stateViewObj != null && stateViewObj instanceof FormTextFieldContainer) {
                FormTextFieldContainer stateFieldContainer = (FormTextFieldContainer)
                        stateViewObj;
                state = stateFieldContainer.getFieldValue();
            }
        }
        // City and state are joined by a comma: "Austin" and "TX" give "Austin,TX", and an empty
        // state gives "Austin,".
        params.put("Address", selectedCity + "," + state);
        params.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.CITYSTATE));
        params.put("Results", "100");
        return params;
    }

    /**
     * Search Pharmacy params by location
     */
    private HashMap getSearchParamsByLocation() {
        Location location = mainAct.locationHandler.getLastFetchedLocation();
        Logger.TDLogI(this, " getSearchParamsByLocation: " + location);
        // Returns null without a fetched location; the task's current-location check then reads
        // the same cached location and returns a failed result.
        if (location == null) {
            return null;
        }

        HashMap params = new HashMap();
        params.put("ForConsult", "true");
        // Only the state goes in Address; the coordinates are sent as decimal strings.
        params.put("Address", currentState);
        params.put("Address|Latitude", "" + location.getLatitude());
        params.put("Address|Longitude", "" + location.getLongitude());
        params.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.CURRENT_LOCATION));
        params.put("Results", "100");
        return params;
    }

    /**
     * Search Pharmacy params by Zip
     */
    private HashMap getSearchParamsByZip() {
        HashMap params = new HashMap();
        params.put("ForConsult", "true"); // Need for backend

        // without a delegate, the state is sent along with the zip
        if (screenData.delegate == null) {
            // Without a delegate the state goes in the city/state format with an empty city, e.g.
            // ",TX".
            params.put("Address", "," + currentState);
        }
        String zipcode = null;
        View zipCodeViewObj = fields.get("zipCode");
        if (zipCodeViewObj != null && zipCodeViewObj instanceof FormTextFieldContainer) {
            FormTextFieldContainer zipCodeFieldContainer = (FormTextFieldContainer)
                    zipCodeViewObj;
            // Hyphens are removed, so "78701-1234" becomes "787011234"; a missing field sends "".
            zipcode = zipCodeFieldContainer.getFieldValue().replace("-", "");
        }
        params.put("Address|ZipCode", zipcode == null ? "" : zipcode);
        params.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.ZIPCODE));
        params.put("Results", "100");

        return params;
    }

// endregion Private Methods

// region Other Methods

    /**
     * Populates tableRows Objects from JSON
     *
     * @return Pharmacy
     */
    public static Pharmacy createPharmacyFromJson(@NonNull JSONObject obj) {
        // Missing keys become "" through optString, and rawData keeps the source object for the
        // flag and state checks made later.
        Pharmacy pharmacy = new Pharmacy();

        pharmacy.rawData = obj;

        pharmacy.storeName = obj.optString("StoreName");
        pharmacy.addressLine1 = obj.optString("Address|AddressLine1");
        pharmacy.addressLine2 = obj.optString("Address|AddressLine2");
        pharmacy.state = obj.optString("Address|State");
        pharmacy.zip = obj.optString("Address|ZipCode");
        pharmacy.primaryPhone = obj.optString("PrimaryPhone");
        pharmacy.pharmacy_id = obj.optString("id");
        pharmacy.erxVendorId = obj.optString("erx_vendor_id");
        pharmacy.erxVendorCode = obj.optString("erx_vendor_code");
        pharmacy.distance = obj.optString("distance");
        pharmacy.city = obj.optString("Address|City");
        pharmacy.isBranded = obj.optString("isBranded");

        String latitudeStr = obj.optString("Address|Latitude");
        String longitudeStr = obj.optString("Address|Longitude");

        // A latitude that fails to parse skips the longitude, so both keep Pharmacy's defaults.
        try {
            pharmacy.lat = Double.parseDouble(latitudeStr);
            pharmacy.lng = Double.parseDouble(longitudeStr);
        } catch (NumberFormatException ignored) {
            // ignore missing latitude and longitude values
        }

        // The address strings are filled only when at least one part is present; the accessibility
        // form uses getFullAddress with true.
        if (!pharmacy.addressLine1.isEmpty() || !pharmacy.city.isEmpty() ||
                !pharmacy.state.isEmpty() || !pharmacy.zip.isEmpty()) {
            String address = PharmacyUtils.getFullAddress(pharmacy, false);
            pharmacy.addressString.append(address);
            pharmacy.addressForAccessibilityString = PharmacyUtils.getFullAddress(pharmacy, true);
        }

        return pharmacy;
    }

    @Override
    public boolean isRecentData() {
        // Recent mode follows the dropdown text when there is a dropdown; without one, any
        // non-empty recentDataArray counts as recent data.
        if ((searchByContainer != null) &&
                searchByContainer.getText().equals("Recent Pharmacies")) {
            return true;
        } else if (searchByContainer == null && recentDataArray != null && recentDataArray.length()
                > 0) {
            return true;
        }

        return false;
    }

    @Override
    public void onFooterButtonTapped() {
        // With a ListViewAction delegate the manual-entry screen receives the delegate so it can
        // report back; otherwise a different screen opens with none.
        if ((screenData.delegate != null) && (screenData.delegate instanceof ListViewAction)) {

            BaseViewController nextViewController =
                    (NewPharmacyViewController) Screen.loadScreenByName(activity,
                            "PharmacyNewManual");
            if (nextViewController != null) {
                nextViewController.screenData.delegate = this.screenData.delegate;
                navigationController.pushViewController(nextViewController, true);
            }

        } else {
            BaseViewController nextViewController =
                    Screen.loadScreenByName(activity, "PharmacyAddManually");
            if (nextViewController != null) {
                navigationController.pushViewController(nextViewController, true);
            }
        }
    }

    /**
     * Call the backend API with the search params
     */
    protected class SearchPharmaciesTask extends AsyncTask<HashMap, Void,
            Pair<Boolean, ?>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work, so the button spinners show during
            // the request.
            startLoading();
        }

        protected Pair<Boolean, ?> doInBackground(HashMap... params) {

            // Names the worker thread.
            UtilsKt.setThreadName("SearchPharmaciesTask");

            // give up here if no location was cached by LocationHandler
            if (searchType == SEARCH_TYPE.CURRENT_LOCATION) {
                // Current-location searches end here with a failure when no location is cached,
                // which leads to the no-results alert.
                Location cachedLocation = mainAct.locationHandler.getLastFetchedLocation();
                if (cachedLocation == null) {
                    return new Pair<>(false, null);
                }
            }

            HashMap<String, Object> allParams = new HashMap<>();
            // The search parameters go nested under one key, next to the hidden fields and the
            // member id.
            allParams.put("PharmacySearch", params[0]);

            // pass hidden fields from current screen to API call as POST key value params
            for (Field hiddenField : screenData.hiddenFields) {
                // A hidden field is added only when its name is free, so it can't replace
                // PharmacySearch; logged_in_member_id is put afterwards and overrides any hidden
                // field of that name.
                if (!allParams.containsKey(hiddenField.name)) {
                    Logger.TDLogI(this, " addParamsFromBaseViewController: adding hidden field to" +
                            " params: " + hiddenField.name + " : " + hiddenField.text);
                    allParams.put(hiddenField.name, hiddenField.text);
                }
            }

            // Add logged in user id
            User currentUser = ApiInstance.currentUser;
            if (currentUser != null) {
                allParams.put("logged_in_member_id", currentUser.getMemberID());
            }

            String endpoint = "erx/pharmacy/search";
            // The result pair holds a success flag and a payload; on success the payload is read
            // as the response JSONObject.
            Pair result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST,
                    endpoint,
                    allParams, false);

            Boolean success = (Boolean) result.first;
            if (success) {
                JSONObject responseJson = (JSONObject) result.second;

                // read out data, if doing search and keep track of num rows
                JSONArray array = responseJson.optJSONArray("Pharmacies");
                // A missing or empty "Pharmacies" array counts as a failure with no payload, which
                // shows the no-results alert.
                if (array == null || array.length() == 0) {
                    return new Pair<Boolean, Object>(false, null);
                }

                int length = array.length();
                // The raw response array is kept in dataArray and the parsed results are handed
                // to onPostExecute, where both lists are reset before refilling, so
                // preparePharmaciesList() then picks pharmacies over recent ones.
                dataArray = array;
                int i = 0;
                // The results are collected into a local list here; the shared lists are only
                // changed on the UI thread in onPostExecute.
                ArrayList<Pharmacy> found = new ArrayList<>();
                // Entries that aren't JSON objects are skipped.
                for (; i < length; i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    if (jsonObject != null) {
                        found.add(createPharmacyFromJson(jsonObject));
                    }
                }
                return new Pair<Boolean, Object>(true, found);
            } else {
                // Only zip searches pass the API's own failure through; other modes report it as
                // no results.
                if (searchType != SEARCH_TYPE.ZIPCODE) {
                    return new Pair<Boolean, Object>(false, null);
                }

                // errorString populated, so will report error to user in onPostExecute()
                return result;
            }
        }

        protected void onPostExecute(Pair<Boolean, ?> result) {
            super.onPostExecute(result);

            // Set on every completion, so the footer can appear even after a failed search.
            didSearch = true;
            updateTableFooter();
            boolean needsAlert = true;
            if (result.first) {
                //have result then
                if (searchType != SEARCH_TYPE.RECENT && searchType != SEARCH_TYPE.NO_SELECTION) {
                    pharmacies.clear();
                    recentPharmacies.clear();
                    if (result.second instanceof ArrayList) {
                        pharmacies.addAll((ArrayList<Pharmacy>) result.second);
                    }
                    preparePharmaciesList();
                    // The alert is skipped only when rows were built; the map screen is pushed
                    // even if none were.
                    if (tableRows.size() != 0) {
                        needsAlert = false;
                    }

                    pushMapScreen();
                } else {
                    needsAlert = false;
                }
            } else if (result.second != null && result.second instanceof
                    com.gardafen.members.sdk.api.Error) {
                // Shows the API error text in place of the no-results alert.
                mainAct.showError(((com.gardafen.members.sdk.api.Error) result.second).errorString);
                needsAlert = false;
            }

            // some error display, so stop loading now
            stopLoading();

            // do alert at end so it occurs on top
            if (needsAlert) {
                // The alert offers one action that closes it and opens manual entry through
                // onFooterButtonTapped; "Search again" serves as the cancel action.
                ArrayList<Field> actionSheetFields = new ArrayList<>();
                Field field = new Field();
                field.title = ApiInstance.activityHelper.getLocalizedString("Add pharmacy manually");
                field.color = screenData.barColor;
                field.clickActionListener = clickedField -> {
                    mainAct.dismissAlertView(true);
                    onFooterButtonTapped();
                };
                actionSheetFields.add(field);

                mainAct.showAlertView(null, ApiInstance.activityHelper.getLocalizedString("No Pharmacies " +
                                "Found"),
                        ApiInstance.activityHelper.getLocalizedString("Please update pharmacy search criteria " +
                                "or you can add a pharmacy manually, but it may lead to " +
                                "processing delays of a few hours."),
                        ApiInstance.activityHelper.getLocalizedString("Search again"), actionSheetFields,
                        false, () -> onNoPharmFoundAlertCancelAction());
            }
        }

        /**
         * No Pharmacies found alert action
         */
        private void onNoPharmFoundAlertCancelAction() {
            // Focus moves to the header only under TalkBack outside automated testing, so the
            // screen reader lands on the form again.
            if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                // clear the last focused view and move accessibility focus to the header
                activity.clearLastFocusedView();

                if (header != null) {
                    header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }

    }

    /**
     * Pharmacy search types
     */
    private enum SEARCH_TYPE {NO_SELECTION, RECENT, CURRENT_LOCATION, ZIPCODE, CITYSTATE;

        /**
         * Get the search type from dropdown text
         *
         * @param value string value
         * @return SEARCH_TYPE relevant search type
         */
        public static SEARCH_TYPE fromString(String value) {
            // Case-sensitive match on the dropdown text; any other value, including "", maps to
            // NO_SELECTION.
            switch (value) {
                case "Recent Pharmacies":
                    return RECENT;
                case "Current Location":
                    return CURRENT_LOCATION;
                case "Zip Code":
                    return ZIPCODE;
                case "City/State":
                    return CITYSTATE;
                default:
                    return NO_SELECTION;
            }
        }

    }

    private void pushMapScreen() {
        PharmacyMapViewController mapScreen =
                (PharmacyMapViewController) Screen.loadScreenByName(activity, "PharmacyMapScreen");
        if (mapScreen != null) {
            // The map screen gets the same request and response objects and the same pharmacies
            // list instance, not a copy.
            mapScreen.urlRequest = urlRequest;
            mapScreen.urlResponse = urlResponse;

            // Set Pharmacy List
            mapScreen.screenData.data.put("pharmacies_list_data", pharmacies);

            // pass thru delegate so if a pharmacy is picked...
            mapScreen.screenData.delegate = this.screenData.delegate;
            // The delegate is passed on so a choice made on the map can reach it.
            navigationController.pushViewController(mapScreen, true);
        }
    }

    /**
     * Starts Loading icon on Search Buttons
     */
    private void startLoading() {
        // Only direct children of screenItemsContainer are checked, so buttons nested deeper keep
        // no spinner.
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof CallToActionButton) {
                CallToActionButton cta = (CallToActionButton) child;
                cta.startActivityIndicatorView();
            }
        }
    }

    /***
     * Stops Loading Icon on Search Buttons
     */
    private void stopLoading() {
        // Mirrors startLoading over the same direct children.
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof CallToActionButton) {
                CallToActionButton cta = (CallToActionButton) child;
                cta.stopActivityIndicatorView();
            }
        }
    }

    /***
     * Runs the search for the selected search type
     */
    private void doSearch() {
        Logger.TDLogI(this, " doSearch(): " + searchType);
        // Location searches go through performLocationChecks and the permission callbacks; city
        // and zip call the same methods as handleInput, and the other modes do nothing.
        switch (searchType) {
            case CURRENT_LOCATION:
                mainAct.locationHandler.performLocationChecks(this::stopLoading,
                        this);
                break;
            case CITYSTATE:
                searchByCity();
                break;
            case ZIPCODE:
                searchByZipCode();
                break;
            case RECENT:
                break;
            case NO_SELECTION:
                break;
        }
    }

    @Override
    public String footerHeaderText() {
        // Returns empty header text for the footer.
        return "";
    }

    @Override
    public String footerAddText() {
        // Returns empty add text for the footer.
        return "";
    }

}
