/*
 * Extends editable form containers with optional minimum and maximum text lengths.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TextAreaFormContainer : FormContainer, EditableTextFormContainer {
    val minLen: Int?
    val maxLen: Int?
}
