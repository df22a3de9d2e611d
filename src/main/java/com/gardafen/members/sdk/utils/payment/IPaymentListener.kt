/*
 * Receives a payment's loading state, success, or cancellation with optional message.
 */
package com.gardafen.members.sdk.utils.payment

interface IPaymentListener {
    fun onPaymentLoading(loading: Boolean)

    fun onPaymentSuccess()

    fun onPaymentCancel(message: String? = null)
}
