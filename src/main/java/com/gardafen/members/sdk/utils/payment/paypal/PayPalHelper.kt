/*
 * Runs a PayPal checkout: it posts payment parameters to the backend, opens the returned approval
 * URL in a web-view modal, then confirms or cancels the payment with the backend depending on the
 * redirect caught by PayPalWebViewHandler. Network calls run on one background thread and their
 * results are posted to the main thread before touching the listener or UI. The token from the
 * first call is kept in paypalToken and reused by the success or cancel request. Shared urlRequest
 * params are cleared of PayPal and card keys before each payment.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.os.Handler
import android.os.Looper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLRequest
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.payment.IPaymentHelper
import com.gardafen.members.sdk.utils.payment.IPaymentListener
import com.gardafen.members.sdk.utils.vchelper.IVCDataProvider
import org.json.JSONObject
import java.util.concurrent.Executors

class PayPalHelper(private val dataProvider: IVCDataProvider)  : IPaymentHelper {

    private var paymentListener: IPaymentListener? = null

    /**
     * Resolved on every access, falling back to the base controller's builder when the provider
     * has no request.
     */
    private val urlRequest: URLRequest
        get() = dataProvider.urlRequest ?: baseController.buildURLRequest()

    private val baseController: BaseViewController
        get() = dataProvider.baseController

    private val navigationController: NavigationController
        get() = dataProvider.navigationController

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the lookup, success and cancel calls one at a time, in the order they
     * are queued.
     */
    private val executorService = Executors.newSingleThreadExecutor()

    /**
     * Empty until a lookup succeeds; cancelling resets it to empty.
     */
    private var paypalToken = ""

    // Overload for adding Paypal loading, success and cancel events with trailing lambdas
    fun startPaymentService(price: String, onLoading: (Boolean) -> Unit = {}, onSuccess: () -> Unit = {}, onCancel: (String?) -> Unit = {}) {
        // Omitted lambdas default to no-ops, so callers pass only the events they need.
        this.startPaymentService(price, object : IPaymentListener {
            override fun onPaymentLoading(loading: Boolean) {
                onLoading(loading)
            }

            override fun onPaymentSuccess() {
                onSuccess()
            }

            override fun onPaymentCancel(message: String?) {
                onCancel(message)
            }
        })
    }

    /**
     * Initiates the selected payment wallet service for the provided [price].
     */
    override fun startPaymentService(price: String, paymentListener: IPaymentListener?) {
        // Replaces any earlier listener, so a payment still in flight reports to the newest one.
        this.paymentListener = paymentListener
        // Clears keys a previous payment may have left in the shared request params.
        voidPaymentKeys()
        initialPaypalLookupTask(createPaymentParams(price))
    }

    private fun voidPaymentKeys() {
        urlRequest.params.remove("paypal_token")
        urlRequest.params.remove("cc_info.masked_card_number")
    }

    private fun initialPaypalLookupTask(params: HashMap<String, Any>){
        // Every branch below sets loading back to false before any other callback.
        paymentListener?.onPaymentLoading(true)
        executorService.execute {
            val gardafenAPI = ApiInstance.gardafenAPI

            val result = gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.POST, "paypal/payments", params, false
            )
            // The pair's first value is the success flag and the second the response body;
            // optString yields an empty string for a missing field.
            if (result.first) {
                handler.post {
                    val json = result.second as JSONObject
                    val requestUrl = json.optString("request_url")
                    paypalToken = json.optString("token")

                    ApiInstance.activityHelper?.trackScreen("Paypal")
                    paymentListener?.onPaymentLoading(false)

                    // This local shadows the main-thread Handler field inside the posted block.
                    val handler = PayPalWebViewHandler(
                        onSuccess = { payerId -> onPaymentSuccess(payerId) },
                        onCancel = { onPaymentCancel() }
                    )

                    navigationController.showWebViewModal(requestUrl, handler)
                }
            } else {
                handler.post {
                    paymentListener?.onPaymentLoading(false)
                    val errorMessage = StringUtils.localized("Something went wrong with Paypal. Please try again later or select a different payment method.")
                    paymentListener?.onPaymentCancel(errorMessage)
                }
            }
        }
    }

    /**
     * Creates the paypal base parameters required for payment.
     */
    private fun createPaymentParams(amount: String): HashMap<String, Any> {
        // For price "9.99" the result is {"payment": {"amount": "9.99", "digital": "true", ...},
        // "commit": "Pay"}; flags are sent as strings.
        val paramPayment: HashMap<String, Any?> = hashMapOf(
            "amount" to amount,
            "digital" to "true",
            "mobile" to "true",
            "recurring" to "false",
            "popup" to "false",
            "popup_event" to hashMapOf("on_start" to "tmp", "on_complete" to "tmp"))

        // Copied only when present, so no null member_id entry is added.
        if (urlRequest.params.containsKey("member_id")){
            paramPayment["member_id"] = urlRequest.params["member_id"]
        }
        // Added only while a user is logged in.
        ApiInstance.currentUser?.let {
            paramPayment["logged_in_member_id"] = it.memberID
        }

        return hashMapOf("payment" to paramPayment, "commit" to "Pay")
    }

    /**
     * Given that we have the [payerId] in the callback url, then we know that the user actually
     * paid with paypal and we can execute the payment with that ID.
     */
    private fun onPaymentSuccess(payerId: String) {
        executorService.execute {
            // Reads paypalToken when the task runs, not when it is queued.
            val params = hashMapOf<String, Any>(
                "token" to paypalToken,
                "PayerID" to payerId
            )

            val result = ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.GET, "paypal/payments/success", params, false
            )

            handler.post {
                // The modal closes whether or not the backend confirmed the payment.
                navigationController.hideModalScreen()

                if (result.first == true) {
                    // Store the PayPal token in the urlRequest params
                    urlRequest.params["paypal_token"] = paypalToken

                    paymentListener?.onPaymentSuccess()
                    // Removes paypal_token again once the listener returns, so it is only in the
                    // params during onPaymentSuccess.
                    voidPaymentKeys()
                } else {
                    val errorMessage = StringUtils.localized("Something went wrong with Paypal. Please try again later or select a different payment method.")
                    paymentListener?.onPaymentCancel(errorMessage)
                }
            }
        }
    }

    private fun onPaymentCancel() {
        // Copied before queuing because paypalToken is cleared at the end of this method, before
        // the background request runs.
        val token = paypalToken
        executorService.execute {
            // notify the backend that the payment was cancelled
            val params = HashMap<String, Any>()
            params["token"] = token
            // The response is ignored; the listener is not told whether the backend heard the
            // cancel.
            ApiInstance.gardafenAPI.makeApiCall(
                GardafenAPI.HTTPMethod.GET, "paypal/payments/cancel", params, false
            )
        }

        // Notified straight away with no message, without waiting for the backend call.
        paymentListener?.onPaymentCancel()
        navigationController.hideModalScreen()
        paypalToken = ""
    }
}
