/*
 * Describes one photo upload slot. The title states the slot's position against the minimum count,
 * and the hint changes once a preview image is set.
 */
package com.gardafen.members.sdk.utils.accessibility

import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.views.PhotoPickerImageView

class PhotoPickerAccessibilityDelegate(
    view: PhotoPickerImageView,
    private val position: Int,
    private val minLimit: Int
) : BaseAccessibilityDelegate<PhotoPickerImageView>(
    view,
    defaultStringResource(),
    { ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting }
) {

    override fun getTitlePrefix(): String? {
        // Positions up to minLimit are counted against it. With minLimit 2, position 2 reads "2 of
        // 2." and position 3 reads "3. Optional.".
        return if (position > minLimit) {
            localized("Upload image %s. Optional.", position)
        } else {
            localized("Upload image %s of %s.", position, minLimit)
        }
    }

    override fun getLocalizedRoleActionDescription(): String? {
        // The word button is built into this hint instead of being returned as the role name.
        return if (accessibleView.isPreviewImageSet) {
            localized("button, populated.") + " \n " + localized("Double tap to edit.")
        } else {
            localized("button") + " \n " + localized("Double tap to activate.")
        }
    }

}
