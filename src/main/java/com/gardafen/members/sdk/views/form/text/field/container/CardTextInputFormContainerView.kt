/*
 * Sets the left icon from the card type of the initial text and then again after every text
 * change. CreditCardUtil classifies the number and supplies the logo resources.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.view.View
import androidx.core.widget.doAfterTextChanged
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.CreditCardUtil
import com.gardafen.members.sdk.views.FormTextFieldContainer

/**
 * A text input for a card number that shows the logo of the card type the number belongs to.
 */
@SuppressLint("ViewConstructor")
class CardTextInputFormContainerView(
    mainAct: ActivityBase,
    host: FormTextFieldContainer,
    controller: BaseViewController?,
    tdField: Field
) : TextInputFormContainerView(mainAct, host, controller, tdField) {

    init {
        // This runs before the listener is attached, so a number that is already filled in shows
        // its logo at once.
        setCreditCardIcon(CreditCardUtil.getCardType(text))
        textInputView.doAfterTextChanged { setCreditCardIcon(CreditCardUtil.getCardType(it?.toString().orEmpty())) }
    }

    fun setCreditCardIcon(cardType: CreditCardUtil.CardType) {
        val icon = when (cardType) {
            CreditCardUtil.CardType.VISA -> CreditCardUtil.VISA_RES
            CreditCardUtil.CardType.MASTERCARD -> CreditCardUtil.MASTERCARD_RES
            CreditCardUtil.CardType.AMEX -> CreditCardUtil.AMEX_RES
            CreditCardUtil.CardType.DISCOVER -> CreditCardUtil.DISCOVER_RES
            // An unrecognised number has no logo, which hides the icon.
            CreditCardUtil.CardType.UNKNOWN -> null
        }
        if (icon == null) {
            // GONE rather than INVISIBLE, so the icon's space is given back to the rest of the
            // row.
            leftIcon.visibility = View.GONE
        } else {
            leftIcon.setImageResource(icon)
            leftIcon.visibility = View.VISIBLE
        }
    }
}
