package com.gardafen.members.sdk.utils

import androidx.annotation.DrawableRes
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.extensions.StringUtils
import kotlin.jvm.JvmStatic

object CreditCardUtil {
    @DrawableRes val VISA_RES = R.drawable.cardlogo_visa
    @DrawableRes val MASTERCARD_RES = R.drawable.cardlogo_master
    @DrawableRes val AMEX_RES = R.drawable.cardlogo_amex
    @DrawableRes val DISCOVER_RES = R.drawable.cardlogo_discover

    enum class CardType {
        VISA,
        MASTERCARD,
        AMEX,
        DISCOVER,
        UNKNOWN
    }


    /**
     * Purpose: Determine the card type from the leading digits of the card number
     * @param cardNumber String Credit card number in text form
     * @return [CardType] matching the number's prefix, or [CardType.UNKNOWN]
     */

    @JvmStatic
    fun getCardType(cardNumber: String): CardType {
        // At least two characters are needed because the Mastercard, Amex and Discover checks read
        // a two-digit prefix.
        if (cardNumber.length < 2) {
            return CardType.UNKNOWN
        }
        // The prefix is parsed directly without stripping spaces or dashes, so leading non-digits
        // give UNKNOWN.
        val firstDigit = cardNumber.substring(0, 1).toIntOrNull()

        // Visa:
        if (firstDigit == 4) {
            return CardType.VISA
        }

        // Mastercard:
        val mastercardRange = 51..55
        var idx = cardNumber.substring(0, 2).toIntOrNull()
        if (idx != null && idx in mastercardRange) {
            return CardType.MASTERCARD
        }

        // American Express:
        idx = cardNumber.substring(0, 2).toIntOrNull()
        if (idx == 34 || idx == 37) {
            return CardType.AMEX
        }

        // discover:
        idx = cardNumber.substring(0, 2).toIntOrNull()
        if (idx == 65) {
            return CardType.DISCOVER
        }

        // Longer Discover prefixes are checked only when the input is long enough for substring,
        // which prevents an out-of-range exception.
        if (cardNumber.length >= 3) {
            val discoverRange3 = 644..649
            idx = cardNumber.substring(0, 3).toIntOrNull()
            if (idx != null && idx in discoverRange3) {
                return CardType.DISCOVER
            }
        }

        if (cardNumber.length >= 4) {
            idx = cardNumber.substring(0, 4).toIntOrNull()
            if (idx == 6011) {
                return CardType.DISCOVER
            }
        }

        if (cardNumber.length >= 6) {
            // This six-digit range is checked last, so the shorter 65 and 644–649 prefixes take
            // precedence. Its 622 prefix does not overlap with them.
            val discoverRange6 = 622126..622925
            idx = cardNumber.substring(0, 6).toIntOrNull()
            if (idx != null && idx in discoverRange6) {
                return CardType.DISCOVER
            }
        }

        return CardType.UNKNOWN
    }


    @JvmStatic
    fun isCardNumberLengthValid(cardNumber: String): Boolean {
        // Separators are stripped before counting, but getCardType below still receives the raw
        // string.
        val numOfDigits = StringUtils.numbersOnly(cardNumber).length

        return when(getCardType(cardNumber)) {
            CardType.VISA ->       numOfDigits == 13 || numOfDigits == 16
            CardType.MASTERCARD -> numOfDigits == 16
            CardType.AMEX ->       numOfDigits == 15
            CardType.DISCOVER ->   numOfDigits in 16..19
            // When the type is unknown, any length from 12 to 19 digits is accepted.
            CardType.UNKNOWN ->    numOfDigits in 12..19
        }
    }


    /**
     * Purpose: Validate credit card number AFTER full entry
     * @param cardNumber String Credit card number in text form
     * @return true if the card number passes both checks
     * Note: This is a 2 step process:
     * 1. Check the number with [Misc.validateCreditCard].
     *
     * 2. Check to make sure that the number of digits in the card number entered is valid.
     *     AMEX:       Must contain 15 digits
     *     Visa:       Must contain either 13 or 16 digits
     *     MasterCard: Must contain 16 digits
     */

    @JvmStatic
    fun isCardNumberValid(cardNumber: String): Boolean {
        // The checksum check runs first; because of short-circuiting, the length check runs only
        // if it passes.
        return Misc.validateCreditCard(cardNumber) && isCardNumberLengthValid(cardNumber)
    }

}
