/*
 * Watches the PayPal web view's redirects and the modal's cancel button. A redirect whose query
 * carries PayerID is blocked and routed by its path to the success or cancel callback; every other
 * URL loads normally.
 */
package com.gardafen.members.sdk.utils.payment.paypal

import android.net.UrlQuerySanitizer
import android.view.View
import android.webkit.WebView
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.NavigationController
import com.gardafen.members.sdk.utils.Logger
import java.net.URL

class PayPalWebViewHandler(
    private val onSuccess: (String) -> Unit,
    private val onCancel: () -> Unit
) : NavigationController.WebViewHandler {

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        try {
            // A null or malformed url throws here and falls to the catch, which lets the web view
            // load it.
            val incomingURL = URL(url)
            val sanitizer = UrlQuerySanitizer(url)

            val payerID = sanitizer.getValue("PayerID")
            // For ".../paypal/payments/success?PayerID=ABC" this is true and onSuccess("ABC")
            // runs; a cancel redirect without PayerID loads normally and triggers nothing.
            val shouldOverrideUrlLoading = payerID != null

            if (payerID != null) {
                // Success is checked first; a PayerID URL matching neither path is still blocked
                // but fires no callback.
                val success = incomingURL.path.contains("paypal/payments/success")
                val cancel = incomingURL.path.contains("paypal/payments/cancel")

                if (success) {
                    onSuccess(payerID)
                } else if (cancel) {
                    onCancel()
                }
            }

            return shouldOverrideUrlLoading
        } catch (exc: Exception){
            Logger.TDLogE(this, " error in webview callback: " + exc.message)
            return false
        }
    }

    override fun onViewInflated(view: View?) {
        // Tapping the modal's own cancel button takes the same path as a cancel redirect.
        val cancelModalBtn = view?.findViewById<View>(R.id.modal_webview_cancel_button)
        cancelModalBtn?.setOnClickListener {
            onCancel()
        }
    }

    /**
     * No page events are needed for PayPal.
     */
    override fun onPageStarted(view: View?, webView: WebView?, url: String?) {}

    override fun onPageFinished(view: View?, webView: WebView?, url: String?) {}
}
