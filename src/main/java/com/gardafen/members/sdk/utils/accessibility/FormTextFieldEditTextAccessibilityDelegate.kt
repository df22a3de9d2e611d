/*
 * Builds the announcement for the edit text inside a form text field, reading helper text and
 * error state from the container view passed in rather than from the edit text. The description is
 * an optional expected-format hint followed by an error notice, "Blank" or the value, and password
 * fields report only the value's length. The role name marks fields with the search param as
 * autocomplete inputs.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.toStringOrEmpty
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextFieldEditText

/**
 * Accessibility delegate associated with the edit text field contained in [FormTextField].
 *
 * @param containerView The view containing the form field. (Used for accessing helper text, error
 *         info, etc).
 */
internal class FormTextFieldEditTextAccessibilityDelegate(
    private val containerView: FormTextFieldContainer,
    view: FormTextFieldEditText,
    field: Field?
) : FieldAccessibilityDelegate<FormTextFieldEditText>(view, field) {


    private val  isInErrorState get() = containerView.errorView.visibility == View.VISIBLE

    override fun getLocalizedDescription(): String? {

        val descPartHint = getLocalizedHint()
        val descPart1 = if(descPartHint.isNullOrEmpty()) "" else "$descPartHint. "
        // The error view takes priority over content, so a field in error never reads its value
        // aloud.
        val descPart2 = when {
            containerView.errorView.isVisible -> localized("Invalid entry.")
            accessibleView.text.isNullOrEmpty() -> localized("Blank")
            else -> {
                val contentText = accessibleView.text.toStringOrEmpty()
                val shouldMask = field?.params?.contains("TDFieldOptionPassword") == true
                // The early return skips descPart1, so a masked value of "abc" yields "Text
                // masked. Value: 3 characters" with no format hint.
                if (shouldMask){
                    // Masked text is announced without the hint prefix
                    return localized("Text masked") + ". " +
                    localized("Value: %s characters", contentText.length)
                } else {
                    localized("Value: %s", contentText)
                }

            }

        }

        return "$descPart1$descPart2"

    }

    private fun getLocalizedHint(): String? {
        return containerView.helperText?.trim()?.takeUnless { it.isBlank() }?.let { hint ->
            StringUtils.normalizeDateFormat(hint)?.let { expectedFormat ->
                localized("Expected format %s.", expectedFormat)
            }
        }
    }

    override fun getLocalizedRoleName(): String? {
        val isAutoComplete  = field?.params?.contains("TDFieldOptionSearch") == true
        return localized(
            if (isAutoComplete) "Autocomplete input box"
            else "Input box"
        )
    }


    override fun onHandleInitializeAccessibilityNodeInfo(
        host: View, info: AccessibilityNodeInfoCompat
    ) {
        super.onHandleInitializeAccessibilityNodeInfo(host, info)
        // Clears the node text after the base class has filled the node, leaving the value to the
        // description, where passwords are reduced to a length.
        info.text = null
    }
}
