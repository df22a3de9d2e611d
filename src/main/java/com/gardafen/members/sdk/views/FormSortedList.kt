/*
 * Shows a field's options as numbered rows and moves an option up one place per tap, rebuilding
 * the rows after each change. order is the only state. Taps and setFieldValue reorder it,
 * showOrder redraws from it and getFieldValue reads it. Each real move also sends the field's
 * click action event to the controller.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldActionEvent
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.ui.NumberUtils

/**
 * A list of the field's options that the user puts in order: tapping an option moves it up one
 * place. The value is the option values in the chosen order.
 */
@SuppressLint("ViewConstructor")
class FormSortedList(
    context: Context,
    private val field: Field,
    private val controller: BaseViewController
) : LinearLayout(context), FieldValueHandler {

    /**
     * A separate copy, so reordering never changes field.options.
     */
    private val order = field.options.toMutableList()

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        showOrder()
        field.view = this
    }

    private fun showOrder() {
        // Rebuilding every row keeps the numbers, and each row's captured position, in step with
        // order.
        removeAllViews()
        order.forEachIndexed { position, option -> addView(createRow(position, option)) }
    }

    private fun createRow(position: Int, option: FieldOption) = AppCompatTextView(context).apply {
        text = "${position + 1}. ${option.text}"
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER_VERTICAL
        TDFont.setFont(this, TDFonts.fieldBodyFont())
        val padding = NumberUtils.dpToPx(12)
        setPadding(padding, padding, padding, padding)
        setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        // The position is fixed when the row is built. This holds because every reorder rebuilds
        // all the rows.
        setOnClickListener { moveUp(position) }
    }

    private fun moveUp(position: Int) {
        // A tap on the top row changes nothing and sends no event.
        if (position == 0) return
        // For [A, B, C], a tap on C at position 2 removes it and inserts it at 1, giving [A, C,
        // B].
        order.add(position - 1, order.removeAt(position))
        showOrder()
        controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, FieldActionEventUtil.getActionEventStates(field))
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any = order.map { it.value }

    /**
     * Takes a list of option values and orders the options by it; options not named keep their
     * place after the named ones.
     */
    override fun setFieldValue(value: Any?) {
        // Anything other than a List is ignored, and items are compared by their string form.
        val values = (value as? List<*>)?.map { it.toString() } ?: return
        // sortBy is stable. With order [A, B, C] and values [C, A], the keys are A 1, B 2 and C 0,
        // so the result is [C, A, B]. Unnamed options share the key values.size and keep their
        // relative order.
        order.sortBy { values.indexOf(it.value).let { index -> if (index == -1) values.size else index } }
        showOrder()
    }

    override fun getBottomMargin(): Int = 0

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {
        showOrder()
    }

    companion object {
        const val TYPE = "sortedList"

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, index: Int, controller: BaseViewController): Boolean {
            // The view goes in at the caller's index, and a ConstraintLayout root also gets the
            // field's layout params. This method always reports success.
            UIFactory.Helpers.addToRootView(FormSortedList(context, field, controller), root, index)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
