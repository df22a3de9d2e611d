package com.gardafen.members.sdk.ui

import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field

/**
 * Builds the views of a screen's fields.
 */
interface IUIFactory {
    /**
     * Adds the view of [field] to [root], at [insertAt] or appended when null; true when the view
     * went straight into [root].
     */
    fun createFieldView(root: ViewGroup, insertAt: Int?, field: Field): Boolean

    /**
     * Applies the screen's layout rules once all field views exist.
     */
    fun resolveScreenLayout()
}
