/*
 * Builds a horizontal row of a 1dp rule, the field title and a second rule, all in the brand
 * primary colour, and registers itself as the field's view. create adds the row to a root at an
 * index and, for a ConstraintLayout root, applies the field's layout params. The row holds no
 * value: the FieldValueHandler methods return null or zero and ignore their input.
 * createDefaultField makes a field of this type with a localized title.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.ui.NumberUtils

/**
 * The line above the first unread message of a chat: the field title between two rules.
 */
@SuppressLint("ViewConstructor")
class UnreadMessageView(context: Context, private val field: Field) : LinearLayout(context), FieldValueHandler {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val color = ColorUtils.brandPrimaryColor(context)
        addView(rule(color))
        addView(AppCompatTextView(context).apply {
            text = field.title
            setTextColor(color)
            TDFont.setFont(this, TDFonts.chatBubbleTimestampFont())
            setPadding(NumberUtils.dpToPx(8), 0, NumberUtils.dpToPx(8), 0)
        })
        addView(rule(color))
        // Linking the field to this view lets code that holds only the field reach the row.
        field.view = this
    }

    private fun rule(color: Int) = View(context).apply {
        // A zero width with weight 1 makes the two rules share equally the space the title leaves,
        // which keeps the title centred.
        layoutParams = LayoutParams(0, NumberUtils.dpToPx(1), 1f)
        setBackgroundColor(color)
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin(): Int = 0

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {}

    companion object {
        const val TYPE = "unread_message"

        @JvmStatic
        fun createDefaultField(): Field = Field().apply {
            type = TYPE
            name = TYPE
            // The English text is kept when localized returns null.
            title = "Unread messages".localized() ?: "Unread messages"
        }

        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {
            UIFactory.Helpers.addToRootView(UnreadMessageView(context, field), root, index)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            // Reports success for every field.
            return true
        }
    }
}
