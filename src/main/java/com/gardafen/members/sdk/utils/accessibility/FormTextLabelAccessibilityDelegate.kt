/*
 * Builds the spoken description of a form text label from its field. The title comes from several
 * fallbacks, the role is button only when the field can act, and the action hint covers tapping, a
 * long-press links menu or a date picker. Whether the label is long clickable is computed once,
 * then applied when the node info is built.
 */
package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * Accessibility delegate class that describes a text label
 */
class FormTextLabelAccessibilityDelegate @JvmOverloads constructor(
    view: FormTextLabelTextView,
    field: Field?,
    isActionable: () -> Boolean = { false }
) : FieldAccessibilityDelegate<FormTextLabelTextView>(view, field, isActionable) {

    /**
     * @return true if the view is long clickable (i.e. its title contains links or it has more than one link)
     */
    private val isLongClickable: Boolean = field?.let {
        // Evaluated once at construction, so later changes to field.links are not seen; a null
        // field gives false.
        val hasLinks = !it.links.isNullOrEmpty()
        val hasLongClickForTitle = it.title != null && hasLinks
        val hasLongClickForTitleOrText = hasLongClickForTitle && it.links!!.any { link ->
            link.url != "http://bold" && FieldUtils.containsLinkInTitle(it, link)
        }
        // The elvis operator binds tighter than the comparison, so this reads as (size or 0) > 1,
        // and two links are enough even without a title.
        hasLongClickForTitleOrText || it.links?.size ?: 0 > 1
    } ?: false


    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * @return the field's accessibility label, the plain field title, the view text or the field name
     */
    override fun getTitlePrefix(): String? {
        var accessibilityLabel = field?.accessibilityLabel
        // Without an explicit accessibility label, the title is used only when params contain none
        // of the three formatting options; after that come the view text, then the field name.
        if (field == null || accessibilityLabel == null) {
            accessibilityLabel =
                if (field?.title != null && (
                            field.params?.contains("TDFieldOptionHTML") != true &&
                                    field.params?.contains("TDFieldOptionMarkdown") != true &&
                                    field.params?.contains("TDFieldOptionIsLink") != true)
                ) {
                    field.title
                } else null
            if (accessibilityLabel == null) {
                accessibilityLabel = accessibleView.text?.toString() ?: field?.name
            }
        }
        // This is the last fallback for a blank label: the text of the field's own view, if that
        // view is a FormTextLabelTextView.
        if (accessibilityLabel.isNullOrBlank()) {
            (field?.view as? FormTextLabelTextView)?.let {
                accessibilityLabel = it.text.toString()
            }
        }
        return if (accessibilityLabel.isNullOrBlank()) null else accessibilityLabel
    }

    override fun getLocalizedRoleName(): String? {
        return if (field != null && (field?.action != null || field?.clickActionListener != null || isActionable()))
            localized("button")
        else null
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // A title plus exactly one link whose string equals the field text, ignoring case, also
        // counts; for example, link "Terms" with text "terms".
        val clickable = field?.action != null || field?.clickActionListener != null ||
                (field?.title != null && field.links?.size == 1 && field.links!![0].string.equals(field.text.toString(), ignoreCase = true))
        val fieldContainer = accessibleView.parent?.parent as? FormTextFieldContainer?
        val hasDatePicker = fieldContainer?.field?.params?.contains("TDFieldOptionDatePicker") == true
        // Order matters here: a clickable label never gets the links-menu hint, even when
        // isLongClickable is true.
        return when {
            clickable -> localized("Double tap to activate")
            isLongClickable -> localized("Double tap and hold for links menu")
            hasDatePicker -> localized("Double tap to change %s dropdown selection", getLocalizedTitle() ?: "")
            else -> null
        }
    }

    override fun onHandleInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onHandleInitializeAccessibilityNodeInfo(host, info)
        // Without TalkBack tapping or a field, the host's long-click state is left untouched;
        // otherwise a non-long-clickable host also has any pending long press cancelled.
        if (accessibleView.isTappableForTalkback && field != null) {
            if (isLongClickable) {
                host.isLongClickable = true
            } else {
                host.isLongClickable = false
                host.cancelLongPress()
            }
        }
    }

}
