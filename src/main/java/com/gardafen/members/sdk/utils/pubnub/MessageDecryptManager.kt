/*
 * Decrypts a message by posting it, with request parameters, to the endpoint named by
 * decryptAction, and hands the result back on the main thread. decrypt builds the parameter map on
 * the caller's thread and runs the blocking API call on a single background thread. It then posts
 * the outcome to a main-looper handler. Calls are served one at a time in the order they were
 * made, and the success or error callback runs on the UI thread.
 */
package com.gardafen.members.sdk.utils.pubnub

import android.os.Handler
import android.os.Looper
import android.util.Pair
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.Error
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.extensions.isNotEmpty
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MessageDecryptManager @JvmOverloads constructor(
    private val decryptAction: Action,
    private val urlRequest: URLRequest,
    private val additionalRequestParams: () -> Map<String, Any>? = { null }
) {
    private val uiHandler: Handler
    private val executorService: ExecutorService

    init {
        uiHandler = Handler(Looper.getMainLooper())
        // A single worker, so decryption calls run one after another in submission order.
        executorService = Executors.newSingleThreadExecutor()
    }

    fun decrypt(encryptedMessage: String, onSuccess: (JSONObject) -> Unit, onError: (Error) -> Unit) {
        val decryptionUrlRequestParams = getDecryptionUrlRequestParams(encryptedMessage)
        executorService.execute {
            val execute = makeDecryptionApiCall(decryptionUrlRequestParams)
            uiHandler.post {
                // Success needs a true flag and a non-empty JSONObject, and anything else goes to
                // the error branch.
                if (isResponseValid(execute)) {
                    val decryptedMessageJob = execute.second as JSONObject
                    onSuccess(decryptedMessageJob)
                } else {
                    val error = execute.second as? Error
                    // If the failure carries no Error object, for example a true flag with an
                    // empty JSONObject, neither callback runs.
                    if (error != null) {
                        onError(error)
                    }
                }
            }
        }
    }

    private fun isResponseValid(execute: Pair<Boolean, *>): Boolean {
        if (execute.first) {
            val jobResponse = execute.second
            if (jobResponse is JSONObject && jobResponse.isNotEmpty) {
                return true
            }
        }

        return false
    }

    // Adds the message, the current user's member ID when someone is logged in, and any extra
    // parameters to urlRequest.params, then lets decryptAction.data populate further. Later puts
    // overwrite earlier keys, so an extra "encrypt_message" entry would replace the message.
    private fun getDecryptionUrlRequestParams(encryptedMessage: String): HashMap<String, Any> {
        val decryptionUrlRequestParams = urlRequest.params
        decryptionUrlRequestParams[ENCRYPT_MESSAGE_KEY] = encryptedMessage
        if (ApiInstance.currentUser != null) {
            decryptionUrlRequestParams[LOGGED_IN_MEMBER_ID_KEY] = ApiInstance.currentUser.memberID
        }
        // Evaluated for each message, so the supplier can return fresh values every time, and a
        // null result adds nothing.
        val additionalParams = additionalRequestParams()
        if (additionalParams != null) {
            decryptionUrlRequestParams.putAll(additionalParams)
        }
        if (decryptAction.data != null) {
            urlRequest.populateParams(decryptAction.data)
        }
        // Snapshot, so a later message can't change the params of a pending request
        return HashMap(urlRequest.params)
    }

    private fun makeDecryptionApiCall(params: HashMap<String, Any>): Pair<Boolean, *> {
        // Blocking call on the worker thread, and the returned pair is read as a success flag and
        // a payload.
        return ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, decryptAction.value, params, false)
    }

    private companion object {

        private const val ENCRYPT_MESSAGE_KEY = "encrypt_message"

        private const val LOGGED_IN_MEMBER_ID_KEY = "logged_in_member_id"
    }
}
