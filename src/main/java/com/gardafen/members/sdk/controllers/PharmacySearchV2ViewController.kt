/*
 * Runs a pharmacy search screen where the user picks a mode in the "searchBy" dropdown, then
 * starts a search by submitting input or through the "pushMapScreen:" selector. searchType is the
 * shared state: dropDownItemSelected sets it, and handleInput, doSearch, getSearchRadius and the
 * background task all branch on it. Each search builds a parameter map (by city, zip code or
 * device location) and hands it to SearchPharmaciesTask, which posts to erx/pharmacy/search and
 * stores the returned Pharmacies array. A successful search pushes the map screen with that array.
 * A failed one shows either the API error or a "No Pharmacies Found" alert.
 */
package com.gardafen.members.sdk.controllers

import android.location.Location
import android.os.AsyncTask
import android.util.Pair
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.children
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R.drawable
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.ListViewAction
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.ui.NumberUtils
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PharmacySearchV2ViewController : BaseViewController() {

    companion object {
        const val NAME: String = "PharmacySearchV2ViewController"
    }

    /**
     * Each string is matched against the dropdown's selected value by fromStringOrElse in
     * dropDownItemSelected, so it has to equal the option text exactly; any unmatched value falls
     * back to NO_SELECTION.
     */
    private enum class SearchType(override val string: String) : StringRepresentable {
        RECENT("Recent Pharmacies"),
        CURRENT_LOCATION("Current Location"),
        ZIPCODE("Zip Code"),
        CITY_STATE("City/State"),
        NO_SELECTION("");

        companion object Factory : EnumFactory<SearchType>(SearchType::class)
    }

    private var didSearch: Boolean = false
    private var searchByContainer: FormTextFieldContainer? = null
    /**
     * Written on the task's background thread and read by pushMapScreen on the main thread after
     * onPostExecute. It is only replaced by a non-empty result, so a failed search leaves the
     * previous array in place.
     */
    private var pharmaciesDataArray: JSONArray? = null
    /**
     * Replaced in onStart by the request's "state" parameter when that parameter is a String, and
     * used as the state part of the Address parameter for zip code and location searches.
     */
    private var currentState: String? = ""
    /**
     * Set from the city field just before a city search starts, and read only by
     * getSearchParamsByCity.
     */
    private var selectedCity: String = ""
    private var searchType = SearchType.NO_SELECTION

    /**
     * Returns a Pair of success flag and payload. The payload stays null unless a zip code search
     * fails at the API level, in which case makeApiCall's own pair is passed through so that
     * onPostExecute can show its Error.
     */
    private inner class SearchPharmaciesTask : AsyncTask<HashMap<*, *>?, Void, Pair<Boolean, *>>() {
        override fun onPreExecute() {
            super.onPreExecute()
            startLoading()
        }

        override fun doInBackground(vararg args: HashMap<*, *>?): Pair<Boolean, *> {
            Thread.currentThread().name = "td__SearchPharmaciesTask"

            // getSearchParamsByLocation returns null in this case too, so the task bails out
            // before the null map is sent, and the user gets the no-results alert.
            if (searchType == SearchType.CURRENT_LOCATION && mainAct.locationHandler.lastFetchedLocation == null) {
                return Pair(false, null)
            }

            val data = HashMap<String, Any>()
            val params = args[0]
            // The whole search map is nested under one "PharmacySearch" key, while hidden fields
            // and the member id sit beside it at the top level.
            data["PharmacySearch"] = params as Any

            screenData.hiddenFields.forEach {
                // A hidden field is only added when its name is not already a key, so an existing
                // key such as "PharmacySearch" keeps its value.
                if (!data.containsKey(it.name)) {
                    Logger.TDLogI(this,  " addParamsFromBaseViewController: adding hidden field to params: ${it.name} : ${it.text}")
                    data[it.name] = it.text
                }
            }
            val user = ApiInstance.currentUser
            if (user != null) {
                data["logged_in_member_id"] = user.memberID
            }

            val result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "erx/pharmacy/search", data, false)
            return if (result.first as Boolean) {
                val pharmacies = (result.second as JSONObject).optJSONArray("Pharmacies")
                // A missing or empty Pharmacies array counts as a failure, which leads to the
                // no-results alert rather than to an empty map screen.
                if (pharmacies == null || pharmacies.length() == 0) {
                    Pair(false, null)
                } else {
                    pharmaciesDataArray = pharmacies
                    Pair(true, null)
                }
            } else {
                // Only zip code searches keep the API failure pair. For city or location searches
                // a server error is reduced to Pair(false, null) and shows up as the generic
                // no-results alert.
                if (searchType == SearchType.ZIPCODE) {
                    @Suppress("UNCHECKED_CAST")
                    result as Pair<Boolean, *>
                } else {
                    Pair(false, null)
                }
            }
        }

        override fun onPostExecute(result: Pair<Boolean, *>) {
            super.onPostExecute(result)
            val that = this@PharmacySearchV2ViewController
            var showNoResultsAlert = true
            didSearch = true

            if (result.first) {
                // A successful search under RECENT or NO_SELECTION still counts as success, which
                // suppresses the alert, but it opens no map screen.
                if (that.searchType != SearchType.RECENT && that.searchType != SearchType.NO_SELECTION) {
                    pushMapScreen()
                }
                showNoResultsAlert = false
            } else {
                (result.second as? Error)?.let {
                    mainAct.showError(it.errorString)
                    showNoResultsAlert = false
                }
            }

            // The button spinners are stopped on every path before any alert appears.
            that.stopLoading()

            if (showNoResultsAlert) {
                val actionButtons = ArrayList<Field>()
                val addPharmacyManuallyField = Field()
                addPharmacyManuallyField.title = ApiInstance.activityHelper.getLocalizedString("Add pharmacy manually")
                addPharmacyManuallyField.color = that.screenData.barColor
                // This button only dismisses the alert; nothing else is done here to add a
                // pharmacy.
                addPharmacyManuallyField.setOnActionListener { mainAct.dismissAlertView(true) }
                actionButtons.add(addPharmacyManuallyField)

                // "Search again" acts as the cancel button, and its callback returns accessibility
                // focus to the header.
                mainAct.showAlertView(null, ApiInstance.activityHelper.getLocalizedString("No Pharmacies Found"), ApiInstance.activityHelper.getLocalizedString("Please update pharmacy search criteria or you can add a pharmacy manually, but it may lead to processing delays of a few hours."), ApiInstance.activityHelper.getLocalizedString("Search again"), actionButtons, false) {
                    that.onNoPharmFoundAlertCancelAction()
                }
            }
        }
    }

    override fun setupScreenWithData(screen: Screen?) {
        if (screen != null) {
            // Runs before super so the "state" value is already written into the conditional field
            // data when the base class builds the screen from it.
            augmentConditionalFields(screen)
        }
        super.setupScreenWithData(screen)
        if (screen == null) {
            return
        }
        //Save a reference to the search by field, we'll need it later.
        val fields = screen.fields + screen.footerFields
        // Looked up after super because the cast reads the field's view; both body and footer
        // fields are searched, and a mismatch of type leaves the reference null.
        searchByContainer = FieldUtils.findFieldBy(fields, true) { it.name == "searchBy" }?.view as? FormTextFieldContainer

        // Every row impression reports the same fixed tracking event, whatever row was seen.
        rootScrollView.setTableRowImpressionsListener { _ ->
            ApiInstance.activityHelper?.trackEvent("Branded Pharmacy", "PharmacySearch", "cvs")
        }
    }

    /**
     * Copies the request's "state" parameter into every conditional field named "state",
     * converting it with toString, so a non-String value is stored as its string form.
     */
    private fun augmentConditionalFields(data: Screen) {
        //HACK to populate the state field with the value specified (if any)
        for (conditional in data.conditionals) {
            for (field in conditional.fields) {
                if (field.name == "state") {
                    if (urlRequest.params.containsKey("state")) {
                        field.text = urlRequest.params["state"].toString()
                    }
                }
            }
        }
    }

    private fun resetRecent() {
    }

    /**
     * Hides the dropdown's left icon, the one set by onCurrentLocationSelected.
     */
    private fun resetResults(container: FormTextFieldContainer) {
        container.leftIcon?.visibility = View.GONE
    }

    override fun dropDownItemSelected(c: FormTextFieldContainer, sel: String, selIndex: Int) {
        super.dropDownItemSelected(c, sel, selIndex)
        // Only the searchBy dropdown changes the search mode; every other dropdown only gets the
        // base handling.
        if (searchByContainer != null && c == searchByContainer) {
            searchType = SearchType.fromStringOrElse(c.fieldValue ?: "") { SearchType.NO_SELECTION }
            // searchType is updated even during a navigation animation, but the icon changes below
            // are skipped until the next selection.
            if (navigationController.isAnimating) {
                return
            }
            when(searchType) {
                SearchType.CURRENT_LOCATION -> onCurrentLocationSelected(c)
                SearchType.ZIPCODE -> onZipCodeSelected(c)
                SearchType.CITY_STATE -> onCitySelected(c)
                SearchType.RECENT -> resetRecent()
                SearchType.NO_SELECTION -> resetResults(c)
            }
        }
    }

    private fun onCurrentLocationSelected(container: FormTextFieldContainer?) {
        // The icon is inset by 10dp horizontally and shifted up 4dp, the same offsets used for
        // every radius icon on this screen.
        container?.setLeftIconDrawable(drawable.icn_location_1, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))
        //Set the drawable for the radius
        val fields = screenData.fields + screenData.footerFields
        // Field names are matched exactly here, whereas getSearchRadius compares lowercased names
        // against "currentlocation.radius".
        val radiusContainer = FieldUtils.findFieldBy(fields, true) { it.name == "currentLocation.radius"}?.view as? FormTextFieldContainer
        radiusContainer?.setLeftIconDrawable(drawable.icn_radius, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))
    }

    private fun onCitySelected(container: FormTextFieldContainer) {
        // Clear the left icon drawable off the dropdown
        container.leftIcon?.visibility = View.GONE

        // Set the drawable for the radius
        val fields = screenData.fields + screenData.footerFields
        val radiusContainer = FieldUtils.findFieldBy(fields, true) { it.name == "city.radius"}?.view as? FormTextFieldContainer
        radiusContainer?.setLeftIconDrawable(drawable.icn_radius, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))
    }

    /**
     * Always reports the input as handled. Only zip code and city modes search on input, and a
     * current location search starts only through doSearch.
     */
    override fun handleInput(formTextFieldContainer: FormTextFieldContainer): Boolean {
        super.handleInput(formTextFieldContainer)

        when (searchType) {
            SearchType.ZIPCODE -> searchByZipCode()
            SearchType.CITY_STATE -> searchByCity()
            else -> Unit
        }

        return true
    }

    private fun searchByCity() {
        // Required fields are checked first, then connectivity; either failure stops the search
        // before the city text is read.
        if (!validateFieldCompletion(null)) {
            return
        }

        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }

        val view = fields["city"]
        if (view is FormTextFieldContainer) {
            val cvc = view
            // An empty city returns silently, with no error shown.
            if (cvc.text.isEmpty()){
                return
            }

            val enteredCity = cvc.text
            // Any digit anywhere in the text rejects it; for example "5th Avenue" fails and no
            // request is sent.
            if (enteredCity.matches(Regex(".*\\d+.*"))) {
                var errorMessage = ""

                // With TalkBack on, the message is wrapped in the "1 of 1: %s" template before it
                // is shown.
                if (ApiInstance.isTalkbackEnabled()) {
                    errorMessage = ApiInstance.activityHelper.getLocalizedString(
                            "1 of 1: %s",
                            ApiInstance.activityHelper.getLocalizedString("City field can not accept numbers. Please spell out all words.")
                    )
                } else {
                    errorMessage = ApiInstance.activityHelper.getLocalizedString("City field can not accept numbers. Please spell out all words.")
                }

                mainAct.showError(errorMessage)
                return
            }

            selectedCity = cvc.text
            SearchPharmaciesTask().execute(getSearchParamsByCity())
        }
    }

    /*
    * Returns the value that was set for the search radius option the user selected,
    * or 5 if no radius field is found or its value can't be parsed.
    *
    * @Parameters: type - a searchType object indicating the option the user selected
    *
    * */
    private fun getSearchRadius(type: SearchType): Int {
        // The CURRENT_LOCATION name is written in lowercase because the field names are lowercased
        // before the comparison below.
        val radiusFieldName = when (type) {
            SearchType.CURRENT_LOCATION -> "currentlocation.radius"
            SearchType.ZIPCODE -> "zipcode.radius"
            SearchType.CITY_STATE -> "city.radius"
            else -> ""
        }

        var searchRadius = 5
        // Only body fields are scanned, not footer fields, and a later match overwrites an earlier
        // one.
        screenData.fields.forEach {
            if (it.name.lowercase(Locale.getDefault()) == radiusFieldName) {
                val view = it.view
                if (view is FormTextFieldContainer) {
                    // Lowercasing comes first so mixed case still strips the unit: "10 Miles"
                    // becomes "10 miles", then "10", then 10; "ten miles" parses to null and falls
                    // back to 5. A null fieldValue throws here.
                    val radius = view.fieldValue!!.lowercase(Locale.getDefault()).replace(" miles", "").lowercase(Locale.getDefault()).replace(" meters", "").toIntOrNull()
                    if (radius != null) {
                        searchRadius = radius
                    } else {
                        Logger.TDLogE(this, " Search radius format exception")
                        searchRadius = 5
                    }
                }
            }
        }

        return searchRadius
    }

    /**
     * Same gating as a city search, but the zip code text gets no format check here beyond
     * removing hyphens in getSearchParamsByZip.
     */
    private fun searchByZipCode() {
        if (!validateFieldCompletion(null)) {
            return
        }
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }

        SearchPharmaciesTask().execute(getSearchParamsByZip())
    }

    private fun onZipCodeSelected(container: FormTextFieldContainer) {
        container.leftIcon?.visibility = View.GONE

        //Set the drawable for the radius
        val fields = screenData.fields + screenData.footerFields
        val radiusContainer = FieldUtils.findFieldBy(fields, true) { it.name == "zipcode.radius"}?.view as? FormTextFieldContainer
        radiusContainer?.setLeftIconDrawable(drawable.icn_radius, NumberUtils.dpToPx(10), -NumberUtils.dpToPx(4))
    }

    override fun onStart(activityType: ScreenActivityType, data: HashMap<ScreenTransitionDataKey, Any?>?) {
        super.onStart(activityType, data)
        // A missing or non-String parameter keeps the earlier currentState value.
        if (urlRequest.params["state"] is String) {
            currentState = urlRequest.params["state"] as String
        }
    }

    private fun getSearchParamsByCity(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["ForConsult"] = "true"

        var state = currentState
        // The "state" field value replaces currentState only when the screen has a delegate.
        screenData.delegate?.let {
            val view = fields["state"]
            if (view is FormTextFieldContainer) {
                state = view.fieldValue
            }
        }

        // For example, a city of "Springfield" with state "IL" gives Address "Springfield,IL".
        params["Address"] =  "${selectedCity},${state}"
        params["SearchRadius"] = "${getSearchRadius(SearchType.CITY_STATE)}"
        params["Results"] = "100"

        return params
    }

    /**
     * Returns null when no location has been fetched yet; the task treats that as a failed search.
     */
    private fun getSearchParamsByLocation(): HashMap<String, String?>? {
        val location = mainAct.locationHandler.lastFetchedLocation
        Logger.TDLogI(this, " getSearchParamsByLocation: $location")
        return location?.let {
            hashMapOf(
                "ForConsult" to "true",
                "Address" to currentState,
                "Address|Latitude" to location.latitude.toString(),
                "Address|Longitude" to location.longitude.toString(),
                "SearchRadius" to getSearchRadius(SearchType.CURRENT_LOCATION).toString(),
                "Results" to "100"
            )
        }
    }

    private fun getSearchParamsByZip(): java.util.HashMap<String, String> {
        val params = HashMap<String, String>()
        params["ForConsult"] = "true"

        // The state-only Address (for example ",IL") is added only when there is no delegate; with
        // a delegate the search relies on the zip code alone.
        screenData.delegate ?: run {
            params["Address"] =  ",$currentState"
        }

        var zipcode: String?  = null
        val view = fields["zipCode"]
        if (view is FormTextFieldContainer) {
            // Hyphens are removed, so "12345-6789" is sent as "123456789"; a null fieldValue
            // throws here.
            zipcode = view.fieldValue!!.replace("-", "")
        }

        // A missing zipCode field sends an empty zip code rather than omitting the key.
        params["Address|ZipCode"] = zipcode ?: ""
        params["SearchRadius"] = "${getSearchRadius(SearchType.ZIPCODE)}"
        params["Results"] = "100"

        return params
    }

    override fun actionSuccessCompletion(response: URLResponse) {
        (screenData.delegate as? ListViewAction)?.let { delegate ->
            if (response.responseScreens.size == 0) {
                delegate.reloadWithData(response.responseJSON)
                mainAct.navigationController.hideModalScreen(true)
            }
        }
        super.actionSuccessCompletion(response)
    }

    override fun locationAlertMessage(): String {
        return ApiInstance.activityHelper.getLocalizedString("Allowing location services will make it easier to find your local pharmacy.")
    }

    override fun invokeSelector(name: String) {
        // The selector name refers to the map, but it only starts a search; the map itself is
        // pushed in onPostExecute after the search succeeds.
        if (name == "pushMapScreen:") {
            doSearch()
        } else {
            super.invokeSelector(name)
        }
    }

    private fun doSearch() {
        Logger.TDLogI(this, " doSearch(): $searchType")
        when (searchType) {
            // Location checks run first, and this controller receives the location callbacks
            // below. anyBlock stops the spinners so they do not keep running when the checks end
            // without a search.
            SearchType.CURRENT_LOCATION -> mainAct.locationHandler.performLocationChecks(anyBlock = {stopLoading()}, listener = this)
            SearchType.ZIPCODE -> searchByZipCode()
            SearchType.CITY_STATE -> searchByCity()
            else -> Unit
        }
    }

    /**
     * The location argument is not used directly; getSearchParamsByLocation reads the handler's
     * last fetched location instead.
     */
    override fun onLocationReceived(location: Location) {
        super.onLocationReceived(location)
        Logger.TDLogI(this,  " onLocationReceived: $location")
        if (!Misc.isNetworkAvailable(mainAct)) {
            displayNoInternetError()
            return
        }

        SearchPharmaciesTask().execute(getSearchParamsByLocation())
    }

    override fun onLocationPermissionGranted() {
        Logger.TDLogI(this, " onLocationPermissionGranted()")
        // Hands the spinner stop and start actions to the location handler while it fetches the
        // last known location.
        mainAct.locationHandler.getLastLocation(this, {stopLoading()}, {startLoading()}, null)
    }

    override fun onLocationPermissionDenied() {
        super.onLocationPermissionDenied()
        Logger.TDLogI(this, " step4 location permissions DENIED")
        stopLoading()
    }

    private fun startLoading() {
        // Only direct children of screenItemsContainer that are CallToActionButtons get a spinner;
        // nested buttons are not reached.
        screenItemsContainer.children.filterIsInstance<CallToActionButton>().forEach {
            it.startActivityIndicatorView()
        }
    }

    private fun stopLoading() {
        screenItemsContainer.children.filterIsInstance<CallToActionButton>().forEach {
            it.stopActivityIndicatorView()
        }
    }

    private fun pushMapScreen() {
        (Screen.loadScreenByName(activity, "PharmacyMapTemplatedScreen") as? PharmacyMapTemplatedViewController)?.let {
            it.urlRequest = urlRequest
            it.urlResponse = urlResponse

            val data = it.screenData.data
            // Hands the stored results to the map screen through its screen data, together with
            // the original request, response and delegate.
            data["pharmacy_list_data"] = pharmaciesDataArray
            it.screenData.delegate = screenData.delegate
            navigationController.pushViewController(it, true)
        }
    }

    private fun onNoPharmFoundAlertCancelAction() {
        // Focus is moved to the header only when TalkBack is on and automated testing is off.
        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            activity.clearLastFocusedView()
            header?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }
}
