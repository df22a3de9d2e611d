/*
 * Supplies a flag and a phone code for a country option: the flag comes from the option's name
 * through toFlagEmoji, and the code comes from the digits in its value.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.extensions.StringUtils

@StabilityInferred(parameters = 0)
internal class GardafenCountryPhoneHelper: CountryPhoneHelper {

    /**
     * A null name gives an empty string.
     */
    override fun provideFlag(countryData: FieldOption) = countryData.name?.toFlagEmoji().orEmpty()

    override fun providePhoneCode(countryData: FieldOption): String {
        val codeNumbers = StringUtils.numbersOnly(countryData.value)
        // For example, a value of "1-242" yields "+1242"; a value with no digits yields an empty
        // string.
        return if (codeNumbers.isBlank()) "" else "+$codeNumbers"
    }
}
