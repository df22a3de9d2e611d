/*
 * Runs a search field that can fill itself from the device location. On start, if the field is
 * empty and location is usable, it shows the localized "Current Location" label and asks the
 * location handler for a precise fix. The fix is then geocoded on a worker thread, and the country
 * code or state/province name is matched against the field's search_data options. While the user
 * types, results are filtered from search_data, with a "Current Location" row kept at index 0, so
 * tapping row 0 reruns the location flow and any other row sets selectionParams. The two Runnable
 * fields are passed to the location handler as callbacks. The geocoder turns the shared
 * ApiInstance.userInteractionEnabled flag off while it works and on again when it finishes.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardafen.concurrency.NamedThread;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.nav.ScreenActivityType;
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.extensions.UrlRequestUtils;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsultSearchViewController extends SearchViewController {
    public static final String NAME = "ConsultSearchViewController";

    @Override
    public void setupScreenWithData(Screen screenData) {
        super.setupScreenWithData(screenData);
        addLocationIconToFieldContainer(searchField);
    }

    /**
     * Views that are not FormTextFieldContainer are ignored. The icon offset is 11.5 dp scaled by
     * density and rounded, so density 2.0 gives Math.round(23.0) = 23 px.
     */
    private void addLocationIconToFieldContainer(View view) {
        if (!(view instanceof FormTextFieldContainer)) {
            return;
        }
        final FormTextFieldContainer field = (FormTextFieldContainer)view;
        field.setLeftIconDrawable(com.gardafen.members.sdk.R.drawable.icn_location,
                Math.round(ApiInstance.density * 11.5f), 0);
    }

    /**
     * Takes the base request, then for each search-option field holding a String in
     * urlRequest.params removes the " " + localized current_location suffix. For example, "Texas"
     * followed by that suffix becomes "Texas". The edits go to this controller's
     * urlRequest.params, while the base result req is what is returned.
     */
    public URLRequest buildURLRequest() {

        URLRequest req = super.buildURLRequest();
        for (String key : fields.keySet()) {
            View v = fields.get(key);
            if (v instanceof FormTextFieldContainer) {
                FormTextFieldContainer fTxtField = (FormTextFieldContainer)v;
                if (fTxtField.getField().params.contains("TDFieldOptionSearch")) {
                    Object fieldDataObj = urlRequest.params.get(fTxtField.getField().name);
                    if (fieldDataObj instanceof String) {
                        String fieldDataObj_str = (String)fieldDataObj;
                        urlRequest.params.put(fTxtField.getField().name, fieldDataObj_str.replace(" " + ApiInstance.activityHelper.getLocalizedString("current_location"), ""));
                    }
                }
            }
        }
        return req;
    }

    public void handleAction(Action action, Field field) {
        // A passed field with an empty, null or exactly "Current Location" search value only runs
        // field-completion validation. Otherwise the typed text must equal one of the search_data
        // options before the base action runs.
        if (field != null && (searchField.getFieldValue() == null || searchField.getFieldValue().isEmpty() || searchField.getFieldValue().equals(ApiInstance.activityHelper.getLocalizedString("Current Location")))) {
            validateFieldCompletion(field);
        } else {
            boolean validated = false;
            try {
                validated = this.validateOptionIsReal(searchField);
            }catch(JSONException e){}
            if (validated) {
                super.handleAction(action, field);
            } else {
                // The error text is the localized "%s field is invalid" filled with the search
                // field's title.
                String errStr = ApiInstance.activityHelper.getLocalizedString("%s field is invalid", searchField.getField().title);
                this.mainAct.showError(errStr);
                return;
            }
        }
    }

    /**
     * The comparison is case-insensitive. Empty search data gives false. If the field has no
     * search_data, data is null and false is returned.
     */
    private boolean validateOptionIsReal(FormTextFieldContainer fieldContainer) throws JSONException{
        boolean fieldIsValid = false;
        JSONArray data = this.getFieldSearchData(searchField);
        if (data == null) {
            return fieldIsValid;
        }
        String text = fieldContainer.getText();

        // Entries are read with getJSONObject/getString, so a non-object entry or one without
        // "text" throws to the caller. The first case-insensitive text match ends the scan.
        for (int i=0; i<data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            if (obj.getString("text").equalsIgnoreCase(text)) {
                fieldIsValid = true;
                break;
            }
        }
        return fieldIsValid;
    }

    /**
     * Inserts the "Current Location" string into the beginning of the JSONArray
     * @param dataArray - the array that should have the current location string appended to it
     */
    public void insertCurrentLocationInFrontOfArray(ArrayList<JSONObject> dataArray) {
        // Builds the same row that filterSearchResultsWithTerm puts at index 0. A failed put is
        // swallowed and the object is still added. add(0, ...) shifts the existing entries one
        // place to the right.
        JSONObject currentLocationObj = new JSONObject();
        try {
            currentLocationObj.put("text", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            currentLocationObj.put("value", ApiInstance.activityHelper.getLocalizedString("Current Location"));
        } catch (Exception e) {}
        dataArray.add(0, currentLocationObj);
    }

    /**
     * Returns the field's search_data only when it is a JSONArray. A null container or any other
     * stored type gives null.
     */
    private JSONArray getFieldSearchData(@Nullable FormTextFieldContainer fieldContainer) {
        if (fieldContainer == null) {
            return null;
        }
        Object fieldObj = Misc.fieldDataObject(fieldContainer.getField(), "search_data");
        if (fieldObj instanceof JSONArray) {
            return (JSONArray)fieldObj;
        }
        return null;
    }

    @Override
    public void reloadData(String searchTerm) {
        // filteredArray is rebuilt from scratch on each reload. The raw options are copied into a
        // list so the filter can walk them, and the adapter is notified before the base reload
        // runs.
        filteredArray.clear();
        ArrayList<JSONObject> dataArray = new ArrayList<>();
        JSONArray fieldData = this.getFieldSearchData(searchField);
        if (fieldData != null) {
            for (int i=0; i<fieldData.length(); i++) {
                dataArray.add(fieldData.optJSONObject(i));
            }
        }

        filterSearchResultsWithTerm(searchTerm, dataArray);
        searchResultsAdapter.notifyDataSetChanged();
        super.reloadData(searchTerm);
    }

    /**
     * Used to filter the results that will be displayed in the results view, based on the specified search term. If the search term is the Current Location string, then
     * all results will be shown
     * @param searchTerm - the text that the user has typed in the search field
     * @param dataArray - the array of results to filter through
     */
    private void filterSearchResultsWithTerm(String searchTerm, ArrayList<JSONObject> dataArray) {
        // The " current_location" suffix shown after a geocoded name is stripped first. If what
        // remains is the bare "Current Location" label, or the keyboard is closed, the term
        // becomes "". Every text contains "", so all rows are shown; for example, with the
        // keyboard closed, "Ohio" lists every option.
        String locationString = " " + ApiInstance.activityHelper.getLocalizedString("current_location");
        String searchTermWithoutLocationString = searchTerm.replace(locationString, "");
        if (searchTermWithoutLocationString.equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))
               || !this.activity.keyboardOpen) {
            searchTermWithoutLocationString = "";
        }

        // The location row is added before the matches, so it always sits at index 0, which
        // onRowSelected and getTextForIndex depend on.
        JSONObject currentLocationObj = new JSONObject();
        try {
            currentLocationObj.put("text", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            currentLocationObj.put("value", ApiInstance.activityHelper.getLocalizedString("Current Location"));
            this.filteredArray.add(0, currentLocationObj);
        } catch (Exception e) {}

        for (JSONObject searchResult : dataArray) {
            String resultText = searchResult.optString("text");
            // This is a case-insensitive substring test using English lowercasing. The term "new"
            // matches both "New York" and "Renewal".
            if (resultText.toLowerCase(Locale.ENGLISH).contains(
                    searchTermWithoutLocationString.toLowerCase(Locale.ENGLISH))) {
                this.filteredArray.add(searchResult);
            }
        }
        // Removes any additional instances of the "Current Location" item that may have shown up in the results
        if (this.filteredArray.size() > 1) {
            // Scanning starts at index 1 so the location row added above stays at the top.
            for (int k=1; k<this.filteredArray.size(); k++) {
                JSONObject obj = this.filteredArray.get(k);
                if (obj.optString("text").equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                    this.filteredArray.remove(k);
                }
            }
        }
    }

    /**
     * The index must lie within filteredArray. Index 0 always yields the "Current Location" label.
     */
    public String getTextForIndex(int index) {
        return this.filteredArray.get(index).optString("text");
    }

    public void onStart(@NonNull ScreenActivityType activityType, @Nullable HashMap<ScreenTransitionDataKey, Object> activityData) {

        super.onStart(activityType, activityData);

        // don't run current location lookup if a value is already set
        boolean searchFieldValueExists = this.searchField.getFieldValue() != null && !this.searchField.getFieldValue().isEmpty();
        Logger.TDLogI(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);

        // Only when the field is empty: once the location handler reports the app ready, the label
        // is shown and a precise location is requested. The request passes this controller as
        // receiver, the loading runnable and the clearing runnable.
        if (!searchFieldValueExists) {
            ConsultSearchViewController controller = this;
            mainAct.locationHandler.isAppReadyToUseLocation(() -> {
                setSearchFieldTextValue(ApiInstance.activityHelper.getLocalizedString("Current Location"));
                mainAct.locationHandler.getCurrentPreciseLocation(controller, searchFieldStartLoading, null, clearCurrentLocationInputAction);

            }, null);
        }
    }

    @Override
    public void onDropDownFieldsInserted(List<Field> dropDownFields) {
        super.onDropDownFieldsInserted(dropDownFields);
        for(Field field : dropDownFields) {
            // Only search-option fields backed by a text field container get the icon. Each icon
            // is added through mainAct's handler, so it is applied after this method has returned.
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof  FormTextFieldContainer) {
                ConsultSearchViewController consultSearch = this;
                mainAct.getHandler().post(() -> {
                    consultSearch.addLocationIconToFieldContainer(field.view);
                });
            }
        }
    }

    /**
     * Responds to the click of a row in the results view. If row "0" has been pressed, then the current location button
     * functionality has been invoked.
     * @param row
     */
    @Override
    public void onRowSelected(int row) {
        // Row 0 is the "Current Location" row and starts the handler's permission and location
        // checks, which report back through the permission callbacks below. Any other row stores
        // its value under the search field's name; for example, {"text":"Texas","value":"TX"} on a
        // field named state gives selectionParams {"state":"TX"}, and "Texas" is displayed.
        if (row == 0) {
            mainAct.locationHandler.performLocationChecks(clearCurrentLocationInputAction, this);

        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put(searchField.getField().name, this.filteredArray.get(row).optString("value"));
            selectionParams = new JSONObject(params);
            this.setSearchFieldTextValue(this.filteredArray.get(row).optString("text"));
        }
        // After either branch, editing stops, results are rebuilt with an empty term and the list
        // is hidden.
        this.stopEditing();
        this.reloadData("");
        this.hideResultsView();
    }

    /**
     * The callback that runs after the location permissions have been granted
     */
    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " location permission granted");
        // Repeats the same precise-location request that onStart makes, now that permission
        // exists.
        mainAct.locationHandler.getCurrentPreciseLocation(this, searchFieldStartLoading, null, clearCurrentLocationInputAction);
    }

    /**
     * The callback that runs after the location permissions have been negated
     */
    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();

        Logger.TDLogE(this, " location permissions DENIED");
        // A denied permission leaves no location, so the label and spinner are cleared.
        clearCurrentLocationInputAction.run();
    }

    /**
     * Drops any extra "Current Location" rows past index 0, empties the field, stops its spinner
     * and hides its close button. The geocoder thread posts it through mainAct's handler instead
     * of running it directly.
     */
    private Runnable clearCurrentLocationInputAction = () ->{
        Logger.TDLogI(this, " running clearCurrentLocationInputAction ");
        if (this.filteredArray.size() > 1) {

            for (int k=1; k < this.filteredArray.size(); k++) {
                JSONObject obj = this.filteredArray.get(k);
                if (obj.optString("text").equals(ApiInstance.activityHelper.getLocalizedString("Current Location"))) {
                    this.filteredArray.remove(k);
                }
            }
        }
        this.setSearchFieldTextValue("");
        searchField.stopLoading();
        this.hideFormFieldCloseButton(searchField);
    };

    /**
     * Passed as the loading callback for precise-location requests. It shows the field spinner and
     * hides the close button.
     */
    private Runnable searchFieldStartLoading = () -> {
        searchField.startLoading();
        this.hideFormFieldCloseButton(searchField);
    };

    /**
     * The callback that runs after a new device location has been retrieved, displays the loading icon in the search field
     * @param location
     */
    @Override
    public void onLocationReceived(@NonNull Location location) {
        super.onLocationReceived(location);
        Logger.TDLogI(this, " onLocationReceived: " + location);

        // The spinner stays on until the geocoder finishes or clears the field. The location is
        // added to the request right away, without waiting for geocoding.
        searchField.startLoading();
        this.hideFormFieldCloseButton(searchField);
        runCurrentLocationGeocoder(location);
        UrlRequestUtils.addLocationData(this.urlRequest, location);
    }

    private void hideFormFieldCloseButton(@NonNull FormTextFieldContainer formTextFieldContainer) {
        View closeButton = formTextFieldContainer.getCloseButton();
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Executes a geocoder request to determine e.g. the name of the state that the Location has an accuracy to
     * @param location
     */
    private void runCurrentLocationGeocoder(Location location) {

        // Runs on the calling thread, before the worker starts.
        searchField.getLeftIcon().setAdjustViewBounds(false);

            // Geocoder.getFromLocation is a blocking lookup, so it runs on a named worker thread.
            // Every exit path below sets userInteractionEnabled back to true.
            NamedThread.Factory.create(new Runnable() {
                @Override
                public void run() {
                    ApiInstance.userInteractionEnabled = false;

                    // exit if user has already started typing
                    if (!shouldRunGeocoder()) {
                        ApiInstance.userInteractionEnabled = true;

                        mainAct.getHandler().post(clearCurrentLocationInputAction);
                        return;
                    }

                    Geocoder geocoder = new Geocoder(mainAct);
                    // make sure geocoding is supported on the current device
                    if (!Geocoder.isPresent()) {
                        ApiInstance.userInteractionEnabled = true;
                        mainAct.getHandler().post(clearCurrentLocationInputAction);
                        return;
                    }
                    Logger.TDLogI(this, " Geocoder is present");

                    try {
                        // Asks for up to 10 addresses, but only the first is used afterwards.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                        Logger.TDLogI(this, " Geocoder returned " + addresses + " addresses");
                        JSONArray searchDataArray = getFieldSearchData(searchField);
                        // Returning here turns interaction back on and posts the clear action,
                        // which stops the spinner.
                        if (addresses == null || addresses.size() == 0 || searchDataArray == null) {
                            ApiInstance.userInteractionEnabled = true;
                            mainAct.getHandler().post(clearCurrentLocationInputAction);
                            return;
                        }
                        // The admin area, such as a state or province name, is what state/province
                        // options are compared against.
                        String locationText = addresses.get(0).getAdminArea();
                        Logger.TDLogI(this, " Geocoder, resolved state: " + locationText);

                        // Matching and every view update happen in a task posted to mainAct's
                        // handler. The results are captured as effectively final locals.
                        mainAct.getHandler().post(() -> {
                            // A field named country_cd is matched by ISO country code, not by
                            // name.
                            boolean isCountryField = searchField.getField().name.equals("country_cd");

                            String matchingText = "";
                            String matchingValue = "";

                            if (isCountryField) {
                                String countryName = addresses.get(0).getCountryName();
                                String countryCode = addresses.get(0).getCountryCode();
                                Logger.TDLogI(this, " Geocoder, resolved country: " + countryName);

                                for (int k=0; k < searchDataArray.length(); k++) {
                                    JSONObject searchData = searchDataArray.optJSONObject(k);
                                    if (searchData == null)
                                        continue;
                                    String text = searchData.optString("text");
                                    String resultValue = searchData.optString("value");

                                    // make match if `value` from backend matches `countryCode` from Android
                                    if (countryCode != null && !resultValue.isEmpty()) {
                                        // The first option whose value equals the code, ignoring
                                        // case, wins. A code of "US" also accepts "USA", so the
                                        // values "CA","USA" match at the second entry.
                                        boolean isMatch = countryCode.equalsIgnoreCase(resultValue);
                                        if (!isMatch) {

                                            // treat US and USA as a match
                                            if (countryCode.equalsIgnoreCase("US")) {
                                                isMatch = resultValue.equalsIgnoreCase("USA");
                                            }
                                        }

                                        if (isMatch) {
                                            Logger.TDLogI(this, " Geocoder, found matching country: " + text + " - " + resultValue);
                                            matchingText = text;
                                            matchingValue = resultValue;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                    // If the searchField is not the country field, select a matching state/province
                                if(searchField.getField().name.equals("state") || searchField.getField().name.equals("province")) {
                                    for (int k = 0; k < searchDataArray.length(); k++) {
                                        JSONObject searchData = searchDataArray.optJSONObject(k);
                                        if (searchData == null)
                                            continue;
                                        String text = searchData.optString("text");

                                        // make match if `text` from backend matches `locationText` from Android
                                        if (locationText != null && !text.isEmpty()
                                                            && locationText.equalsIgnoreCase(text)) {
                                            String resultValue = searchData.optString("value");
                                            Logger.TDLogI(this, " Geocoder, found matching state/province: " + text + " - " + resultValue);
                                            matchingText = text;
                                            matchingValue = resultValue;
                                            break;
                                        }
                                    }
                                }
                            }

                            // override "Current Location" if matching value was found
                            if (!matchingText.isEmpty()) {
                                // determines if the search field is still set to its restored value, in which case no observe fields callback is necessary
                                boolean ignoreObserveFields = searchField.getFieldValue().equals(matchingValue);
                                formatCurrentLocationTextInField(searchField, matchingText);
                                if (!ignoreObserveFields) {
                                    observeFieldsWithConditionals(screenData);
                                }

                                // if searchField is the country field, then try finding the same state or province
                                if (isCountryField) {
                                    // Takes the first entry in the fields map whose key contains
                                    // "state" and whose view is a text container. If the admin
                                    // area matches one of its options, only that field's displayed
                                    // text is set.
                                    FormTextFieldContainer stateField = null;
                                    for (String key : fields.keySet()) {
                                        if (!key.contains("state"))
                                            continue;
                                        View v = fields.get(key);
                                        if (v instanceof FormTextFieldContainer) {
                                            stateField = (FormTextFieldContainer) v;
                                            break;
                                        }
                                    }
                                    if (stateField != null) {
                                        JSONArray stateSearchData = getFieldSearchData(stateField);
                                        if (stateSearchData != null) {
                                            for (int k = 0; k < stateSearchData.length(); k++) {
                                                JSONObject searchData = stateSearchData.optJSONObject(k);
                                                if (searchData == null)
                                                    continue;
                                                String text = searchData.optString("text");

                                                // make match if `text` from backend matches `locationText` from Android
                                                if (locationText != null && !text.isEmpty()
                                                                && locationText.equalsIgnoreCase(text)) {
                                                    Logger.TDLogI(this, " Geocoder, found matching state/province for state field: " + matchingText + " - " + matchingValue);

                                                    formatCurrentLocationTextInField(stateField, locationText);

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Reached whether or not a match was found: the close button stays
                            // hidden, the spinner stops and interaction is turned back on.
                            hideFormFieldCloseButton(searchField);
                            searchField.stopLoading();
                            ApiInstance.userInteractionEnabled = true;
                        });
                    } catch (IOException e) {
                        // An I/O failure during the lookup is logged and treated like no result.
                        Logger.TDLogE(this, " CurrentLocationGeocoder error: " + e.getMessage());
                        ApiInstance.userInteractionEnabled = true;
                        mainAct.getHandler().post(clearCurrentLocationInputAction);
                    }
                }
            }, "ConsultSearchViewController_runCurrentLocationGeocoder").start();
    }

    /**
     * Formats the text for the given field, showing the location name in bold followed by the current location label in light italics
     * @param locationString
     */
    private void formatCurrentLocationTextInField(FormTextFieldContainer field, String locationString) {
        SpannableStringBuilder spanText = new SpannableStringBuilder(locationString);
        // For "Texas" the bold span covers indices 0 to 5. The appended space and the localized
        // current_location text after it are light italic.
        int boldedTextLen = spanText.length();
        spanText.append(" ");
        spanText.append(ApiInstance.activityHelper.getLocalizedString("current_location"));
        spanText.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()), 0, boldedTextLen, 0);
        spanText.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().inItalics().getTypeface()), boldedTextLen, spanText.length(), 0);
        // The search field is updated through setSearchFieldTextValue. Any other field gets
        // decorated text only.
        if (field == searchField) {
            this.setSearchFieldTextValue(spanText);
        } else {
            field.setDecoratedText(spanText);
        }
    }

    private boolean shouldRunGeocoder() {
        String currentLocationText = searchField.getText().toLowerCase();
        String currentLocationKey = ApiInstance.activityHelper.getLocalizedString("Current Location").toLowerCase();

        // The geocoder goes ahead only while the field is empty or still contains the "Current
        // Location" label, compared in lowercase. Anything else the user has typed cancels it.
        return searchField.getText().isEmpty() || currentLocationText.contains(currentLocationKey);
    }

    @Override
    public void applySavedValueToFieldView(Field field) {
        // For search fields, a saved String is matched against option values and that option's
        // text is shown; for example, saved "TX" shows "Texas". The method returns without calling
        // the base method even when nothing matches, so such a field is left as it is.
        if (field.params.contains("TDFieldOptionSearch")) {
            if (field.view instanceof FormTextFieldContainer) {
                FormTextFieldContainer fieldContainer = (FormTextFieldContainer) field.view;

                Object fieldData = this.savedFieldValueForFieldName(field.name, this.screenData.name);

                JSONArray searchData = getFieldSearchData(fieldContainer);
                if (fieldData instanceof String && searchData != null) {

                    for (int k = 0; k < searchData.length(); k++) {
                        JSONObject searchResult = searchData.optJSONObject(k);
                        if (searchResult == null)
                            continue;
                        String value = searchResult.optString("value");

                        if (!value.isEmpty()) {
                            if (value.equals(fieldData)) {
                                String text = searchResult.optString("text");
                                if (fieldContainer == searchField) {
                                    this.setSearchFieldTextValue(text);
                                } else {
                                    fieldContainer.setDecoratedText(new SpannableStringBuilder(text));
                                }
                                return;
                            }
                        }
                    }
                }
                return;
            }
        }
        super.applySavedValueToFieldView(field);
    }
}
