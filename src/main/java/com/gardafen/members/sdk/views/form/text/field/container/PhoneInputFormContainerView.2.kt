package com.gardafen.members.sdk.views.form.text.field.container

import com.gardafen.members.sdk.data.FieldOption

/**
 * The option's name field holds the country ISO code, and its value field holds the dialing code.
 */
private val FieldOption.isoCode get() = name

private val FieldOption.phoneCode get() = value
