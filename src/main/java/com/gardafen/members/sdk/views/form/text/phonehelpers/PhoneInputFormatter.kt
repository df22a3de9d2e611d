package com.gardafen.members.sdk.views.form.text.phonehelpers

import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.utils.AfterTextChangedListener

/**
 * Reformats the phone field after each edit according to the selected country.
 */
internal interface PhoneInputFormatter : AfterTextChangedListener {

    /**
     * Setting selected country in the formatter issues its invalidation.
     * It causes invalidating formatter instance.
     */
    var selectedCountry: FieldOption?
}
