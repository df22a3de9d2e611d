/*
 * Declares what every form field container must provide: text, a nullable field value, a Status
 * read and written through paired methods, optional icon and status views, listeners, and switches
 * for enabled and focus state.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.utils.AsyncValidationListener

interface FormContainer {
    var bypassIsValid: Boolean
    var text: String
    fun getStatus(): Status
    fun setStatus(status: Status)
    var fieldValue: String?
    val leftIcon: View?
    val statusContainer: ViewGroup?
    var asyncValidationListener: AsyncValidationListener?
    var itemChangedListener: DropDownFormContainer.ItemChangedListener?

    fun setContainerEnabled(isEnabled: Boolean)
    fun setContainerFocusable(focusable: Boolean)
    fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean)

    /**
     * The six states that getStatus returns and setStatus accepts.
     */
    enum class Status { DEFAULT, WARNING, ERROR, FOCUSED, VIEW_ONLY, DISABLED }
}
