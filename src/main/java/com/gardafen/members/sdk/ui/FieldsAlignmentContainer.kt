/*
 * Packs consecutive percentage-width form fields into horizontal rows. Because weightSum is 100,
 * each field's percentage is its LinearLayout weight, and usedFraction is the sum of the
 * children's weights. Children without LinearLayout params count as 0. lastAlignmentContainer
 * reports whether the row at an index can take a field. startFractionSizedRow inserts a new row
 * holding its first view, and addViewToRow appends a view to an existing row.
 */
package com.gardafen.members.sdk.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FormFields

/**
 * A horizontal row of fields whose widths are percentages of the row; a row holds fields until
 * their percentages would pass 100.
 */
class FieldsAlignmentContainer(context: Context) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        // Children of different heights line up along the row's bottom edge.
        gravity = Gravity.BOTTOM
        weightSum = FULL_ROW
    }

    /**
     * The share of the row the fields in it already take.
     */
    val usedFraction: Float
        get() = (0 until childCount).sumOf { ((getChildAt(it).layoutParams as? LayoutParams)?.weight ?: 0f).toDouble() }.toFloat()

    /**
     * With 60 used, a 40% field fits (exactly 100) but a 50% field does not. A field without a
     * percentage width adds 0.
     */
    fun hasRoomFor(field: Field): Boolean = usedFraction + field.widthPercent() <= FULL_ROW

    /**
     * Adds this row to [viewGroup] at [index] (-1 appends, as [insertAt] does) with [view] as its first field.
     */
    fun startFractionSizedRow(viewGroup: ViewGroup, insertAt: Int, index: Int, view: View, field: Field) {
        // Footer rows get no margins. Other rows get the general horizontal margin on both sides
        // and the form's top margin.
        if (!field.isFooter()) {
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
            params.leftMargin = margin
            params.rightMargin = margin
            params.topMargin = FormFields.getFieldTopMargin(viewGroup)
            layoutParams = params
        } else {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The params are set before adding so the row is added with them. An index of -1 appends.
        viewGroup.addView(this, index)
        addViewToRow(view, field)
    }

    /**
     * Adds [view] with the width its field's percentage gives.
     */
    fun addViewToRow(view: View, field: Field) {
        // Width 0 with the percentage as the weight: a 25% field gets a quarter of the row's
        // space.
        val params = LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, field.widthPercent())
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // Copies the view's existing margins, which replacing its params would otherwise drop.
            params.setMargins(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin)
        }
        view.layoutParams = params
        addView(view)
    }

    companion object {
        const val FULL_ROW = 100f
    }
}

/**
 * True when the field's layout gives its width as a percentage.
 */
fun Field.isFractionSized(): Boolean = layout?.width?.type == SizeType.PERCENT

/**
 * 0 when the field has no layout, no width, or a width that is not a percentage.
 */
private fun Field.widthPercent(): Float = layout?.width?.takeIf { it.type == SizeType.PERCENT }?.value ?: 0f

/**
 * Looks at the child of [viewGroup] at [index]: when it is an alignment row, returns it with true
 * if [field] still fits in it; otherwise the row (or null) with false.
 */
fun lastAlignmentContainer(viewGroup: ViewGroup, index: Int, field: Field): Pair<FieldsAlignmentContainer?, Boolean> {
    // An index outside 0 until childCount, or a child that is not a row, gives (null, false).
    val container = (if (index >= 0 && index < viewGroup.childCount) viewGroup.getChildAt(index) else null)
        as? FieldsAlignmentContainer
    return Pair(container, container?.hasRoomFor(field) == true)
}
