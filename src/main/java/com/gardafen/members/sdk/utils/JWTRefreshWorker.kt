/*
 * A WorkManager worker that refreshes the JWT by POSTing to authentication/token_refresh through
 * the shared ApiInstance.gardafenAPI. On success it replaces the stored JWT. For Member-domain
 * tokens it also replaces currentUser with a new User that carries the token's domainId. Any
 * failure clears the JWT and cancels this work request.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.JWT
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.data.User
import org.json.JSONObject

class JWTRefreshWorker(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val result = refreshToken()
        if (result is Result.Failure) {
            // Cancelling by this worker's id means the request does not run again after a failed
            // refresh.
            WorkManager.getInstance(context).cancelWorkById(this.id)
        }
        return result
    }

    private fun refreshToken(): Result {
        // If there is no API instance or no current JWT, no call is made and the elvis branch
        // returns failure.
        return ApiInstance.gardafenAPI?.let { api ->
            api.jwt?.let {
                val response =
                    api.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_refresh", null, false)
                // response.first is the success flag. response.second holds the JSON body, or the
                // error detail that is logged below.
                if (response.first as Boolean) {
                    try {
                        val authJson = (response.second as JSONObject).getJSONObject("authentication")
                        ApiInstance.gardafenAPI.jwt = JWT(authJson)
                        if (ApiInstance.gardafenAPI.jwt.domain == "Member") {
                            // A fresh User replaces any previous one and keeps only the member id
                            // from the token.
                            ApiInstance.currentUser = User()
                            ApiInstance.currentUser.memberID = ApiInstance.gardafenAPI.jwt.domainId
                        }
                        TDLogI(this, "successfully refreshed JDT")
                        Result.success()
                    } catch (ex: Exception) {
                        ApiInstance.gardafenAPI.jwt = null
                        TDLogE(this, "tokenRefresh: Error: ${ex.message}")
                        Result.failure()
                    }
                } else {
                    ApiInstance.gardafenAPI.jwt = null
                    TDLogE(this, "tokenRefresh: Error: ${response.second}")
                    Result.failure()
                }
            }
        } ?: Result.failure()
    }

}
