/*
 * Contract for turning a country FieldOption into a flag string.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption

internal interface CountryFlagProvider {

    fun provideFlag(countryData: FieldOption): String
}
