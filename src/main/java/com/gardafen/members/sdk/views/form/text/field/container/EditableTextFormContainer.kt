package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.EditText

/**
 * Form container whose content is an editable text input, with an optional close button.
 */
interface EditableTextFormContainer : FormContainer {

	val closeButton: View?
	val textInputView: EditText

	/**
	 * Single-method interfaces so callers can pass lambdas.
	 */
	fun interface EditTextActionListener {
		fun onEditTextActivated()
	}

	fun interface DeactivationListener {
		fun onDeactivate()
	}

	/**
	 * Listener notified when the edittext is activated
	 */
	var editTextActionListener: EditTextActionListener?

	/**
	 * Listener notified when the edittext is deactivated
	 */
	var onDeactivatedListener: DeactivationListener?
}
