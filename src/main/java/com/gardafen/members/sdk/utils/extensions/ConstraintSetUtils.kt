/*
 * Copies the visibilities a ConstraintSet holds onto a layout's Flow helpers and onto the views
 * each Flow references.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.View
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children

object ConstraintSetUtils {
    /**
     * Gives every Flow of the layout, and each view the Flow references, the visibility the
     * constraint set holds for it. The Flow goes first: its setVisibility hands its own
     * visibility on to every view it references.
     */
    @JvmStatic
    fun applyFlowChildrenVisibilityTo(constraintSet: ConstraintSet, layout: ConstraintLayout) {
        // Only direct children of the layout are searched for Flows. An id with no view in the
        // layout is skipped.
        layout.children.filterIsInstance<Flow>().forEach { flow ->
            (intArrayOf(flow.id) + flow.referencedIds).forEach { id ->
                layout.findViewById<View>(id)?.visibility = constraintSet.getVisibility(id)
            }
        }
    }
}
