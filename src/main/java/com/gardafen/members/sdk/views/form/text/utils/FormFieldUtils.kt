/*
 * Helpers for form text fields. They choose a placeholder from the field's own text or its format
 * flags, and switch an EditText between masked and plain text while keeping the cursor, toggle
 * icon and accessibility description in step. They also build helper text from the field data or
 * from date, phone, month and year flags.
 */
package com.gardafen.members.sdk.views.form.text.utils

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils

object FormFieldUtils {
    const val HINT_PHONE_FORMAT_US = "(000) 000-0000"
    const val HINT_PHONE_FORMAT_INTERNATIONAL = "00 00 00 00"

    /**
     * A non-blank placeholder always wins. Otherwise the expiry-date flag is checked before the
     * phone flag. A whitespace-only placeholder fails the inner isNullOrEmpty checks, so it
     * returns null instead of a format default.
     */
    fun createPlaceholder(field: Field): String? {
        if (!field.placeholder.isNullOrBlank()) {
            return field.placeholder
        }
        // Having special condition for Credit Card expiration date
        if (field.params?.contains("TDFieldOptionCreditCardExpDate") == true) {
            if (field.placeholder.isNullOrEmpty()) {
                return "MM/YY"
            }
        }
        // US phone number format
        if (field.params?.contains("TDFieldOptionPhoneNumber") == true) {
            if (field.placeholder.isNullOrEmpty()) {
                return "(         )           -            "
            }
        }
        return null
    }

    fun showPassword(textInputView: EditText, closeButton: ImageView) {
        // Copy the current location of the cursor before changing the password visibility.
        val start = textInputView.selectionStart
        val end = textInputView.selectionEnd
        // Accessibility labels
        val buttonA11yText = StringUtils.localizedOrEmpty("Show/Hide password.")
        val buttonStateA11yText = StringUtils.localizedOrEmpty(" Text currently hidden.")
        val passwordVisibility = StringUtils.localizedOrEmpty("Double tap to activate.")
        // Setting a PasswordTransformationMethod masks the text, and the icon is switched to
        // match.
        textInputView.transformationMethod = PasswordTransformationMethod()
        closeButton.setImageResource(R.drawable.ic_show_password_pulse)
        // Restore the cursor to its previous position.
        textInputView.setSelection(start, end)
        // Change button description for accessibility
        closeButton.contentDescription = "$buttonA11yText$buttonStateA11yText $passwordVisibility"
    }

    fun hidePassword(textInputView: EditText, closeButton: ImageView) {
        val start = textInputView.selectionStart
        val end = textInputView.selectionEnd
        // Accessibility labels
        val buttonA11yText = StringUtils.localizedOrEmpty("Hide/Show password.")
        val buttonStateA11yText = StringUtils.localizedOrEmpty(" Text currently visible.")
        val passwordVisibility = StringUtils.localizedOrEmpty("Double tap to activate.")
        // A null transformation method shows the text unmasked, which is the reverse of
        // showPassword.
        textInputView.transformationMethod = null
        closeButton.setImageResource(R.drawable.ic_hide_password_pulse)
        textInputView.setSelection(start, end)
        // Change button description for accessibility
        closeButton.contentDescription = "$buttonA11yText$buttonStateA11yText $passwordVisibility"
    }

    /**
     * Helper text stored in the field data wins over every flag. After it come date of birth, US
     * phone, month and then year. A field that matches none of these gets null.
     */
    fun buildHelperText(tdField: Field, context: Context): String? {
        // The Rev1 design uses a transparent highlight, and any other design uses the text field
        // background color.
        val useRevOneColor = ApiInstance.useDesignPulseRev1()
        val highlightColor: Int =
            if (useRevOneColor) Color.TRANSPARENT else ContextCompat.getColor(
                context,
                R.color.text_field_background
            )
        val helperText = FieldUtils.getFieldData(tdField)?.optString("helperText")
        return when {
            helperText.isNullOrEmpty().not() -> {
                helperText
            }
            tdField.params?.contains("TDFieldOptionDateOfBirth") == true -> {
                // The international flag switches the date-of-birth hint to day-first order.
                if (tdField.params?.contains("TDFieldOptionInternationalFormat") == true) {
                    StringUtils.localized("DD / MM / YYYY")
                } else StringUtils.localized("MM / DD / YYYY")
            }
            // A phone field with the international flag skips this branch and can still match
            // month or year, or end up with null.
            tdField.params?.contains("TDFieldOptionPhoneNumber") == true && tdField.params?.contains(
                "TDFieldOptionPhoneInternationalFormat"
            ) != true -> {
                val phoneTemplate = HINT_PHONE_FORMAT_US
                val text = SpannableStringBuilder(phoneTemplate)
                // For "(000) 000-0000" the spans cover indices 1–3, 6–8 and 10–13, which are the
                // three digit groups. The end indices 4, 9 and 14 are exclusive.
                text.setSpan(ForegroundColorSpan(highlightColor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(ForegroundColorSpan(highlightColor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(ForegroundColorSpan(highlightColor), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.toString()
            }
            tdField.params?.contains("TDFieldOptionMonth") == true -> {
                StringUtils.localized("MM")
            }
            tdField.params?.contains("TDFieldOptionYear") == true -> {
                StringUtils.localized("YYYY")
            }
            else -> null
        }
    }
}
