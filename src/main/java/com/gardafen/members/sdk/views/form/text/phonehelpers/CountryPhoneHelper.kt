/*
 * Joins the flag and phone-code contracts so one object can supply both.
 */
package com.gardafen.members.sdk.views.form.text.phonehelpers

internal interface CountryPhoneHelper : CountryFlagProvider, CountryCodeProvider
