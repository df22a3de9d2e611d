/*
 * Contract for turning a country FieldOption into a phone code string.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption

internal interface CountryCodeProvider {

    fun providePhoneCode(countryData: FieldOption): String
}
