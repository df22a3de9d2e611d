/*
 * Describes a text field's remove button as a button. Its title is the given remove title followed
 * by the container's title, and the container's current text is spoken as its value.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.label.FormTextLabel

class RemoveButtonAccessibilityDelegate(
    removeButton: FormTextLabel,
    private val formTextFieldContainer: FormTextFieldContainer,
    private val removeButtonTitle: String,
    field: Field
) : FieldAccessibilityDelegate<FormTextLabel>(removeButton, field) {

    override fun getLocalizedDescription(): String? {
        // The container's text and title are read on every call, so the description follows edits
        // to the field.
        return localized("Value %s", formTextFieldContainer.text)
    }

    override fun getLocalizedRoleName(): String? {
        return localized("button")
    }

    override fun getTitlePrefix(): String? {
        return removeButtonTitle
    }

    override fun getTitleSuffix(): String? {
        return formTextFieldContainer.title
    }

    override fun getLocalizedRoleActionDescription(): String? {
        return localized("Double tap to activate")
    }
}
