package com.gardafen.members.sdk.utils.accessibility

import android.view.View
import android.widget.Button
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.defaultStringResource

open class FieldAccessibilityDelegate<V: View>(
    accessibleView: V,
    protected val field: Field?,
    /**
     * @param field [Field] representing the view for this delegate.
     * @param isActionable Pass a lambda for `true` if this field is expected to contain an action
     * that should be announced as a Button role.
     */
    protected val isActionable: () -> Boolean = {false}
): BaseAccessibilityDelegate<V>(
    accessibleView,
    resources = defaultStringResource(),
    isTalkbackEnabled = { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    // Label or title comes first, then text, then name; blank candidates are skipped, and a null
    // field or all-blank candidates give no prefix.
    override fun getTitlePrefix(): String? {
        return field?.let {
            listOf(
                FieldUtils.getAccessibilityLabelOrTitle(it),
                it.text,
                it.name
            ).firstOrNull { candidate -> !candidate.isNullOrBlank() }
        }
    }

    override fun notifyInitializeAccessibilityNodeInfoListeners(
        host: View,
        info: AccessibilityNodeInfoCompat
    ) {
        // The parent's listeners run first, so the role and heading set here are applied after
        // theirs.
        super.notifyInitializeAccessibilityNodeInfoListeners(host, info)

        //Add button role if field has an action
        field?.let {

            // Any one of action, clickActionListener or the isActionable lambda is enough to
            // announce the view as a Button.
            if (it.action != null || it.clickActionListener != null || isActionable()) {
                info.className = Button::class.qualifiedName
            }
            // The heading flag depends only on params, so a field can be both a button and a
            // heading.
            if(it.params?.contains("TDFieldOptionHeading") == true){
                info.isHeading = true
            }
        }
    }

}
