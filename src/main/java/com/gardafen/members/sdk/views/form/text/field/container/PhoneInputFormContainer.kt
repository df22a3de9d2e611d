/*
 * Extends FormContainer with a nullable FieldOption exposed as the selected country.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

internal interface PhoneInputFormContainer : FormContainer {
    val selectedCountry: FieldOption?
}
