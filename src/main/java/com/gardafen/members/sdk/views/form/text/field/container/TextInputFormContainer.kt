/*
 * Joins the form container, progress spinner and editable text contracts in one type.
 */
package com.gardafen.members.sdk.views.form.text.field.container

interface TextInputFormContainer : FormContainer, ProgressFormContainer, EditableTextFormContainer
