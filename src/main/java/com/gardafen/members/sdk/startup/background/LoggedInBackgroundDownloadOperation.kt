/*
 * Fetches screens for the signed-in member. The fetch is gated by login state, host mode, an
 * active video consult and a 30-second window on the shared DownloadFrequency timestamp. A gated
 * run returns SUCCESS with null data, while a missing member ID logs an analytics event and
 * returns FAILED. On success it wraps the body in a URLResponse and records the time, which also
 * holds off the general 30-minute download.
 */
package com.gardafen.members.sdk.startup.background

import android.content.Context

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.utils.AnalyticsEventType
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation

import kotlin.time.Duration.Companion.seconds

import org.json.JSONObject

class LoggedInBackgroundDownloadOperation(private val context: Context) : ResultOperation<URLResponse>() {
    override val async: Boolean
        get() = true

    override suspend fun resultWorkAsync(): OperationResult<URLResponse> {
        if (!shouldFetch()) return OperationResult(OperationStatus.SUCCESS, null)
        val memberID = ApiInstance.currentUser?.memberID
        if (memberID.isNullOrEmpty()) {
            ApiInstance.activityHelper?.logEvent(AnalyticsEventType.NETWORK, "logged-in background download: no member_id")
            return OperationResult(OperationStatus.FAILED, null)
        }

        val params: MutableMap<String, Any> = HashMap<String, Any>().apply {
            // Demo mode is forwarded only on builds whose isProduction boolean resource is false,
            // and only while the demo preference is on.
            if (!this@LoggedInBackgroundDownloadOperation.context.resources.getBoolean(R.bool.isProduction) && GardafenSdkPreferences.getInstance().isDemoModeEnabled) {
                this["demo_mode_enabled"] = "1"
            }
            this["logged_in_member_id"] = memberID

            val apiCall = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST, "screens/logged_in_background_download", this, false
            )

            return if (apiCall.first as Boolean) {
                val response = URLResponse(this@LoggedInBackgroundDownloadOperation.context, apiCall.second as JSONObject)
                Logger.TDLogI(this@LoggedInBackgroundDownloadOperation, " successfully received initial logged in screens")
                // The time is recorded after the URLResponse is built, so an exception while
                // building it leaves the window open for a retry.
                DownloadFrequency.record()
                OperationResult(OperationStatus.SUCCESS, response) // success
            } else {
                Logger.TDLogE(this@LoggedInBackgroundDownloadOperation, "Failed to get logged in screens")
                OperationResult(OperationStatus.FAILED, null) // error
            }
        }
    }

    /**
     * The conditions short-circuit in order. MainActivity.mainActivity is read only while a video
     * consult is running, and the frequency check runs last, only after the other gates pass.
     */
    private fun shouldFetch(): Boolean = ApiInstance.currentUser != null
            && !Misc.isSdk()
            && !(ApiInstance.videoConsultRunning && MainActivity.mainActivity.videoRoomViewController != null)
            && DownloadFrequency.check(30.seconds)
}
