/*
 * Builds the parameters for the next API request of a screen, reading all state through the
 * IVCDataProvider on each access. buildURLRequest makes sure the provider holds a stored request,
 * copies it and passes the copy to the base view controller to be filled. addParamsToUrlRequest
 * fills a given request in layers: hidden fields from the last response, the controller's params,
 * the signed-in member, data picked on screen, then device and permission flags. Each layer writes
 * into the same params map, so later layers overwrite keys set by earlier ones.
 */
package com.gardafen.members.sdk.utils.vchelper

import android.Manifest
import android.content.pm.PackageManager
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.JSON
import com.gardafen.members.sdk.utils.Misc
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class UrlRequestBuilder(
    private val vcDataProvider: IVCDataProvider
) {
    private val screenData: Screen
        get() = vcDataProvider.screen

    private var urlRequest: URLRequest?
        get() = vcDataProvider.urlRequest
        set(value) {
            vcDataProvider.urlRequest = value
        }

    private val urlResponse: URLResponse?
        get() = vcDataProvider.urlResponse

    private val selectedData: HashMap<String, Any>
        get() = vcDataProvider.selectedData

    private val mainAct: MainActivity
        get() = vcDataProvider.mainAct

    private val activity: ActivityBase
        get() = vcDataProvider.activity

    private val baseController: BaseViewController
        get() = vcDataProvider.baseController

    /**
     * Creates a request object to send to the api.
     *
     * Params are added by the base view controller to a copy of the current request.
     *
     * @return URLRequest
     */
    fun buildURLRequest(): URLRequest {
        // Creates the stored request on first use, so the provider holds one afterwards.
        if (urlRequest == null) {
            urlRequest = URLRequest()
        }

        // Params are written into the result of copy(), not into the stored request object.
        val request = urlRequest?.copy() ?: URLRequest()

        // Filling is left to the controller rather than calling this class's addParamsToUrlRequest
        // directly.
        baseController.addParamsToUrlRequest(request)

        // For this screen a missing or empty member_id is only logged as an exception; the request
        // is still returned.
        if (screenData.name == "ConsultationMembers") {
            val memberId = request.params["member_id"]?.toString()
            if (memberId.isNullOrEmpty()) {
                ApiInstance.activityHelper.logException(Exception("ConsultationMembers, member_id empty"))
            }
        }
        return request
    }

    fun addParamsToUrlRequest(request: URLRequest) {
        // Screens with this option get no extra params at all, not even supported_biometrics.
        if (screenData.params.contains("TDScreenOptionDontSendParams")) {
            return
        }

        if (urlResponse?.responseHiddenFields != null) {
            // Hidden fields go in first, and any conversion failure is swallowed, so the request
            // is sent without them.
            try {
                request.params.putAll(JSON.toMap(urlResponse?.responseHiddenFields))
            } catch (e: Exception) {
            }
        }

        request.addParamsFromBaseViewController(baseController)

        // Skipped when no user is signed in or when the Misc check on the main activity returns
        // true.
        if (ApiInstance.currentUser != null && !Misc.isBestDoctors(mainAct)) {
            request.params["logged_in_member_id"] = ApiInstance.currentUser!!.memberID
        }

        if (selectedData.size > 0) {
            // Entries are flattened into the top-level params, so a key such as
            // logged_in_member_id here overrides the value set above; entries with non-String keys
            // are skipped.
            if (selectedData.containsKey("url_request_data") && selectedData["url_request_data"] is HashMap<*, *>) {
                val urlRequestData = selectedData["url_request_data"] as HashMap<*, *>

                urlRequestData.keys.forEach { k ->
                    (k as? String)?.let {
                        request.params[it] = urlRequestData[k]
                    }
                }
            } else if (selectedData.containsKey("url_request_data") && selectedData["url_request_data"] is JSONObject) {
                val urlRequestData = selectedData["url_request_data"] as JSONObject

                var k = urlRequestData.keys()

                // The do-while calls next() before hasNext(), so the loop starts only once a key
                // is known to exist; a value whose get fails is skipped on its own.
                if (k.hasNext()) {
                    k = urlRequestData.keys()

                    val keys = k
                    do {
                        val key = keys.next()
                        try {
                            request.params[key] = urlRequestData.get(key)
                        } catch (e: JSONException) {
                        }
                    } while (k.hasNext())
                }
            } else {
                // Without url_request_data, the whole selection map is sent nested under one key.
                request.params["selectedData"] = selectedData
            }
        }

        val isKinsaInstalled = Misc.isPackageInstalled(activity, activity.resources.getString(R.string.kinsa_package_name))

        // The flag is only ever set to true; otherwise the key is left out.
        if (screenData.params.contains("TDScreenOptionKinsaAvailability") && isKinsaInstalled) {
            request.params["is_kinsa_app_available"] = true
        }

        // Sent as the string "1", and only on non-production builds.
        if (!mainAct.resources.getBoolean(R.bool.isProduction) && GardafenSdkPreferences.getInstance().isDemoModeEnabled) {
            request.params["demo_mode_enabled"] = "1"
        }

        if (screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            request.params["service_status_bluetooth"] = Misc.isBluetoothEnabled()
            request.params["service_status_location"] = Misc.isLocationEnabled(activity)
            request.params["permission_status_location"] = Misc.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            // Sent only while fine location is not granted, and never as false.
            if (mainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                request.params["can_ask_for_location_permission"] = true
            }
        }

        // Added last, so it replaces any supported_biometrics key from the earlier sources.
        request.params["supported_biometrics"] = mainAct.biometrics.supportedBiometrics()
    }
}
