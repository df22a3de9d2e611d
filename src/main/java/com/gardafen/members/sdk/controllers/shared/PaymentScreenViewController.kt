/*
 * Screen controller that turns a PayPal-flagged field into a payment button. After the base setup,
 * it finds the first field whose params contain "TDFieldOptionPaypalButton" and reads its price
 * once. It then sets an action listener that passes the cleaned price to PayPalHelper. The
 * listener object maps loading to the field's activity indicator, success to the field's normal
 * action, and cancel to an optional error message.
 */
package com.gardafen.members.sdk.controllers.shared

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.payment.IPaymentListener
import com.gardafen.members.sdk.utils.payment.paypal.PayPalHelper
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class PaymentScreenViewController : BaseViewController() {
    /**
     * Lazy, so the helper is created only when the first payment starts.
     */
    private val payPalHelper by lazy { PayPalHelper(this) }

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)
        handlePayPalField()
    }

    private fun handlePayPalField() {
        // If no field carries the PayPal option, nothing is wired.
        val paypalField = screen.fields.firstOrNull {
            it?.params?.contains("TDFieldOptionPaypalButton") == true
        } ?: return

        // A JSONObject price goes through the registered String deserializer if there is one. A
        // plain String is used as is, and any other type gives null.
        val price: String? =
            when (val anyPrice = Misc.fieldDataObject(paypalField, PAYPAL_PRICE_KEY)) {
                is JSONObject -> JsonDeserializableContainer[String::class]?.fromJsonOrNull(anyPrice) as? String
                    ?: anyPrice as? String
                is String -> anyPrice
                else -> null
            }

        paypalField.setOnActionListener {
            // With a null price, tapping the button does nothing.
            if (price != null) {
                startPaymentService(it, price)
            }
        }
    }

    private fun startPaymentService(paymentField: Field, price: String) {
        // Loading callbacks only have an effect when the field's view implements
        // IndicatorViewActions.
        val indicatorView = paymentField.view as? IndicatorViewActions
        // Keeps only digits, commas and dots. For example, "$1,234.50 USD" becomes "1,234.50".
        val cleanPrice = price.replace("[^0-9,.]+".toRegex(), "")
        payPalHelper.startPaymentService(cleanPrice, object : IPaymentListener {
            override fun onPaymentLoading(isLoading: Boolean) {
                indicatorView?.apply {
                    if (isLoading) {
                        startActivityIndicatorView()
                    } else {
                        stopActivityIndicatorView()
                    }
                }
            }

            override fun onPaymentSuccess() {
                // The field's own action runs only after a successful payment.
                handleAction(paymentField.action, paymentField)
            }

            override fun onPaymentCancel(errorMsg: String?) {
                // A null or empty cancel message shows no error.
                errorMsg?.let {
                    if (it.isNotEmpty()) {
                        mainAct.showError(it)
                    }
                }
            }
        })
    }

    companion object {
        const val NAME = "PaymentScreenViewController"
        const val PAYPAL_PRICE_KEY = "price"
    }
}
