/*
 * Adds to FormContainer the calls a date picker container needs: setting the text size, setting
 * the initial value and limiting the earliest selectable time.
 */
package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A form container whose date and time are picked in a dialog of wheels.
 */
interface DatePickerFormContainer : FormContainer {
    fun setTextSize()
    fun setInitialValue()

    /**
     * Sets how far from now, in seconds, the earliest selectable time is.
     */
    fun setTimeInterval(timeInterval: Float)
}
