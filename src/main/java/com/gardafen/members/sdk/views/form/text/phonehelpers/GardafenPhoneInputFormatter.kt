/*
 * Reformats a phone text field as the user types, for the currently selected country. Setting
 * selectedCountry rebuilds an as-you-type formatter from the country's phone code and a maximum
 * digit count from its name. When both exist, afterTextChanged reduces the text to digits,
 * enforces the country-code prefix and caps the length. It then passes the result through the
 * formatter and writes it back into the same Editable, with isSelfChange stopping the write from
 * triggering another pass.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import android.text.Editable
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.obtainMaxPhoneNumberLength
import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

@StabilityInferred(parameters = 0)
internal class GardafenPhoneInputFormatter(
    private val phoneCodeProvider: CountryCodeProvider,
    private val phoneNumberUtil: PhoneNumberUtil
) : PhoneInputFormatter {

    override var selectedCountry: FieldOption? = null
        set(value) {
            field = value
            invalidateSelectedCountry(value)
        }

    private var phoneFormatter: AsYouTypeFormatter? = null
    /**
     * Int.MAX_VALUE means no known maximum; canFormattingBePerformed then turns formatting off.
     */
    private var phoneLength: Int = Int.MAX_VALUE
    /**
     * This flag is true only while formatText writes into the Editable, so the nested
     * afterTextChanged call that the write causes returns at once instead of recursing.
     */
    private var isSelfChange: Boolean = false

    private fun invalidateSelectedCountry(option: FieldOption?) {
        val phoneCode = option?.let(phoneCodeProvider::providePhoneCode)
        // The formatter is null when no country is selected.
        phoneFormatter = phoneCode?.let(phoneNumberUtil::getAsYouTypeFormatter)

        val countryName = option?.name.orEmpty()
        phoneLength = phoneNumberUtil.obtainMaxPhoneNumberLength(countryName) ?: Int.MAX_VALUE
    }

    override fun afterTextChanged(editable: Editable?) {
        editable ?: return
        if (isSelfChange || !canFormattingBePerformed()) return

        isSelfChange = true
        formatText(editable)
        isSelfChange = false
    }

    @VisibleForTesting
    internal fun formatText(inputText: Editable) {
        val unformattedNormalizedPhone =
            prepareInputForFormatting(inputText.toString())
        val formattedPhone = formatPhoneNumber(unformattedNormalizedPhone)
        // The entire current text is replaced, not just the edited range.
        inputText.replace(0, inputText.length, formattedPhone)
    }

    @VisibleForTesting
    internal fun formatPhoneNumber(unformattedNormalizedPhone: String): String {
        val formatter = phoneFormatter ?: return unformattedNormalizedPhone
        // Clearing resets the formatter's state, so every pass formats the whole number from
        // scratch. The result is the output after the last character fed in, including the leading
        // '+', and it is empty when the input is empty.
        formatter.clear()
        var result = ""
        for (b in unformattedNormalizedPhone) {
            result = formatter.inputDigit(b)
        }
        return result
    }

    /**
     * For example, with code "+44" and phoneLength 10, the input "44 7911" becomes digits
     * "447911", stays under the cap and is returned as "+447911". The cap counts the country-code
     * digits too.
     */
    @VisibleForTesting
    internal fun prepareInputForFormatting(inputText: String): String =
        StringUtils.numbersOnly(keepCountryCode(inputText)).take(phoneLength).let { "+$it" }

    @VisibleForTesting
    internal fun keepCountryCode(inputText: String): String {
        // With no selected country, the input is passed through unchanged.
        val country = selectedCountry ?: return inputText

        val countryCode =
            phoneCodeProvider.providePhoneCode(country)
        // Input whose digits do not start with the country code's digits is discarded entirely and
        // replaced by just the code.
        return if (StringUtils.numbersOnly(inputText).startsWith(StringUtils.numbersOnly(countryCode))) {
            inputText
        } else {
            countryCode
        }
    }

    /**
     * All three must hold, because a missing formatter or unknown length leaves nothing to format
     * against.
     */
    @VisibleForTesting
    internal fun canFormattingBePerformed(): Boolean =
        selectedCountry != null && phoneFormatter != null && phoneLength != Int.MAX_VALUE
}
