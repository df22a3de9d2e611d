/*
 * Fetches the general background screens at most once per 30-minute window and returns them as a
 * URLResponse. The window uses the DownloadFrequency timestamp, which
 * LoggedInBackgroundDownloadOperation shares, so a recent logged-in download also suppresses this
 * one. A skipped run reports SUCCESS with null data, which the group's listeners drop.
 */
package com.gardafen.members.sdk.startup.background

import android.content.Context

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.operations.OperationStatus
import com.gardafen.members.sdk.utils.operations.ResultOperation

import kotlin.time.Duration.Companion.minutes

import org.json.JSONObject

class BackgroundDownloadOperation(val context: Context) : ResultOperation<URLResponse>() {
    override val async: Boolean
        get() = true

    override suspend fun resultWorkAsync(): OperationResult<URLResponse> {
        if (!shouldFetch()) return OperationResult(OperationStatus.SUCCESS, null)

        // Biometric support is sent only when the context is a MainActivity; any other context
        // posts an empty map.
        with(HashMap<String, Any>()) {
            if (context is MainActivity) {
                this["supported_biometrics"] =
                    (context as MainActivity).biometrics.supportedBiometrics()
            }

            val apiCall = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST, "screens/background_download", this, false
            )

            return if (apiCall.first as Boolean) {
                // The time is recorded before the response is parsed, so an error while building
                // the URLResponse still counts as a fetch for the window. A failed API call
                // records nothing, so the next run tries again.
                DownloadFrequency.record()
                val response = URLResponse(context, apiCall.second as JSONObject)
                Logger.TDLogI(this@BackgroundDownloadOperation, " successfully received initial screens")
                OperationResult(OperationStatus.SUCCESS, response) // success
            } else {
                Logger.TDLogE(this@BackgroundDownloadOperation, " error retrieving initial screens")
                OperationResult(OperationStatus.FAILED, null) // error
            }
        }
    }

    private fun shouldFetch(): Boolean = DownloadFrequency.check(30.minutes)
}
