/*
 * Configures an edit text for a form container at construction: it takes a weighted slot of zero
 * width in the row, gets a keyboard type chosen from the field's params, and gives up focus when
 * locked. inputTypeFor checks the params in a fixed priority, so the first matching group wins.
 * Only plain text fields get capitalization and suggestion flags.
 */
package com.gardafen.members.sdk.views.form.text

import android.annotation.SuppressLint
import android.text.InputType
import android.widget.LinearLayout
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText

/**
 * The edit text inside a form field container. It fills the container's row and takes its keyboard
 * from the field's params; a locked one takes no focus, so it cannot be typed in.
 */
@SuppressLint("ViewConstructor")
class FormTextFieldContainerEditText(
    mainAct: ActivityBase,
    controller: BaseViewController?,
    host: FormTextFieldContainer,
    locked: Boolean,
    tdField: Field?
) : FormTextFieldEditText(mainAct, controller, host) {

    init {
        // A zero width with weight 1 makes the edit text take whatever width the container's other
        // children leave.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        inputType = inputTypeFor(tdField)
        // Without focus it cannot bring up the keyboard, and the cursor is hidden to match.
        if (locked) {
            isFocusable = false
            isFocusableInTouchMode = false
            isCursorVisible = false
        }
    }

    private fun inputTypeFor(field: Field?): Int {
        // A null field or null params count as having no options, which leads to the
        // sentence-capitalized text branch.
        fun has(option: String) = field?.params?.contains(option) == true
        // Order matters here. A field with both TDFieldOptionPassword and TDFieldOptionEmail gets
        // the password type, because the first true branch is taken.
        return when {
            has("TDFieldOptionPassword") -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            has("TDFieldOptionEmail") || has("TDFieldOptionKeyboardEmail") ->
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // These three options share the phone keypad rather than the number keypad.
            has("TDFieldOptionPhoneNumber") || has("TDFieldOptionDateOfBirth") || has("TDFieldOptionCreditCardExpDate") ->
                InputType.TYPE_CLASS_PHONE
            has("TDFieldOptionDecimalNumber") -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            has("TDFieldOptionZipCode") || has("TDFieldOptionMonth") || has("TDFieldOptionYear") ||
                has("TDFieldOptionCreditCard") -> InputType.TYPE_CLASS_NUMBER
            else -> InputType.TYPE_CLASS_TEXT or when {
                has("TDFieldOptionCapitalizeCharacters") -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                has("TDFieldOptionCapitalizeWords") -> InputType.TYPE_TEXT_FLAG_CAP_WORDS
                has("TDFieldOptionCapitalizeNone") -> 0
                else -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            } or if (has("TDFieldOptionAutoCorrectNone")) InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS else 0
        }
    }
}
