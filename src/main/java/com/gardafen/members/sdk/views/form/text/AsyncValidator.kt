/*
 * Runs debounced server-side validation of a form field's text and reports the outcome through
 * callbacks on the main thread. handleAsyncCheck cancels pending work and schedules
 * validateFieldIfNeeded, which skips empty or already-sent text and calls validateFieldAsync. That
 * method numbers the request, calls onPreValidation, then builds parameters and makes the API call
 * on a shared background executor. asyncValidationCount and asyncValidationValue are shared
 * between the main thread and the worker, and only the newest request for the current text reaches
 * the success, error or failure callbacks.
 */
package com.gardafen.members.sdk.views.form.text

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.User
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.StringUtils
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AsyncValidator(
    private val tdField: Field,
    private val controller: BaseViewController?,
    private val onPreValidation: (Long, String?) -> Unit,
    private val onFailedToValidate: (Long, String?) -> Unit,
    private val onValidationSuccess: (Long, String?) -> Unit,
    private val onValidationError: (Long, String?) -> Unit,
    private val onValidationDropped: (Long, String?) -> Unit
) {
    /**
     * Sequence number of the latest request; posted callbacks compare it with their own number to
     * tell whether a newer request has started.
     */
    private var asyncValidationCount = 0L
    /**
     * Last text sent for validation; cleared on each check so that the same text can be validated
     * again after an edit.
     */
    private var asyncValidationValue = ""
    private val handler = Handler(Looper.getMainLooper())

    var asyncValidationError: String? = null
        private set

    /** Asynchronous Validate
     * Perform a validation callback to the response of the field submitted value
     */
    fun handleAsyncCheck(validationText: String?) {
        // Fields without this option in their params are never validated here.
        if (tdField.params?.contains("TDFieldOptionAsyncValidation") == true) {
            asyncValidationValue = ""
            if (validationText != null && validationText.isNotEmpty()) {
                // Removes every pending delayed validation on this handler, so only the last
                // change within the delay runs; typing "ab" then "abc" within 750 ms validates
                // only "abc".
                handler.removeCallbacksAndMessages(null)
                validateFieldIfNeededWithDelay(validationText)
            } else {
                handler.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Handle the asynchronous validation after a small delay.
     *
     * @param textValue The text in the field.
     */
    fun validateFieldIfNeededWithDelay(textValue: String?, delayTime :Long = 750L) {
        handler.postDelayed({
            validateFieldIfNeeded(textValue)
        }, delayTime)
    }

    /**
     * Validate the text in the field with the constraints. Perform the API call.
     *
     * @param textValue The text in the field.
     */
    fun validateFieldIfNeeded(textValue: String?) {
        // Skips text equal to the last value sent, unless handleAsyncCheck has cleared that value
        // since.
        if (textValue.isNullOrEmpty() || asyncValidationValue == textValue)
            return
        validateFieldAsync(textValue)
    }

    fun validateFieldAsync(textValue: String) {
        // If request 1 is still running when request 2 starts, request 1's result is discarded,
        // and onValidationDropped is not called for it because the counter is now 2.
        asyncValidationCount += 1
        val validationCount = asyncValidationCount
        onPreValidation(validationCount, textValue)

        // The pool has at most one thread and an unbounded queue, so requests run one at a time in
        // submission order; the idle thread ends after 3 seconds.
        executorService.execute {
            val params: HashMap<String, Any?> = HashMap()
            params["field_name"] = tdField.name
            params["value"] = textValue
            params["type"] = tdField.type

            val fieldScreen = tdField.screen
            if (fieldScreen != null) {
                params["screen_name"] = fieldScreen.name
            }

            ApiInstance.currentUser?.let { user: User ->
                params["logged_in_member_id"] = user.memberID
            }

            if (controller != null && controller.urlRequest.params.containsKey("member_id")) {
                params["member_id"] = controller.urlRequest.params["member_id"]
            }

            val fieldAction = tdField.action
            fieldAction?.data?.let {
                Misc.addEntriesFromJson(params, fieldAction.data)
            }

            // Set before the network call, so a newer request overwrites it and the stale check
            // below catches the older one.
            asyncValidationValue = textValue

            // set the default routeOverride url for async validation
            var routeOverrideURL = "/field_validation"
            // An action of type "url" replaces the default route with its own value.
            fieldAction?.let {
                if (it.type == "url") {
                    routeOverrideURL = it.value
                }
            }

            val result = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST,
                routeOverrideURL, params, false
            )

            // Check to make sure the top view Controller is the same as this one (didn't change)
            val topViewController: BaseViewController? = controller?.navigationController?.getTopController()
            // If another controller is now on top of the navigation stack, the result is
            // discarded.
            if (topViewController != null && topViewController != controller?.let { it } ) {
                handler.post { if (asyncValidationCount == validationCount) onValidationDropped(validationCount, textValue) }
                return@execute
            }

            // Stale results are dropped: the text, or the sequence number, changed since this
            // request was sent. Unless a newer request is running, a dropped result still ends the
            // check that onPreValidation started.
            if (asyncValidationValue.isNotEmpty() && asyncValidationValue == textValue && asyncValidationCount == validationCount) {
                // A non-null error string makes this a validation error even when the call itself
                // succeeded.
                asyncValidationError = GardafenAPI.getResponseErrorString(result)

                handler.post {
                    // A false first value means the request failed, so a generic localized message
                    // replaces any error.
                    if (result.first == true) {
                        if (asyncValidationError != null) {
                            onValidationError(validationCount, asyncValidationError)
                        } else {
                            onValidationSuccess(validationCount, null)
                        }
                    } else {
                        asyncValidationError = StringUtils.localized("Your request could not be completed. Please try again.")
                        onFailedToValidate(validationCount, asyncValidationError)
                    }
                }
            } else {
                handler.post { if (asyncValidationCount == validationCount) onValidationDropped(validationCount, textValue) }
            }
        }
    }

    /**
     * One executor for all instances, created on first use.
     */
    companion object{
        private val executorService: ThreadPoolExecutor by lazy {
            ThreadPoolExecutor(
                0, 1,
                3L, TimeUnit.SECONDS,
                LinkedBlockingQueue()
            )
        }
    }
}
