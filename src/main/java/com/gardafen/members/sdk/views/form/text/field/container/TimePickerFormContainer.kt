/*
 * Time-picker field contract that adds a call to reveal the time icon.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TimePickerFormContainer : FormContainer, ProgressFormContainer {
    fun showTimeIcon()
}
