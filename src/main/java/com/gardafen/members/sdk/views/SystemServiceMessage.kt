/*
 * Renders a chat field as one line of centred grey text: the field's title or, when the title is
 * empty, its text. It implements FieldValueHandler only to take part in the form. It has no value,
 * ignores values set on it and does nothing on conditions or configuration changes.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts

/**
 * A notice from the service in a chat (for example that someone joined), shown centred and
 * muted rather than as a bubble.
 */
@SuppressLint("ViewConstructor")
class SystemServiceMessage(context: Context, private val field: Field) : AppCompatTextView(context), FieldValueHandler {

    init {
        // Full width, so centred gravity puts the text in the middle of the row.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        text = field.title.ifEmpty { field.text }
        setTextColor(resources.getColor(R.color.secondaryGrayColor, null))
        // Uses the chat timestamp font rather than a body font.
        TDFont.setFont(this, TDFonts.chatBubbleTimestampFont())
        // Registers this view as the field's view, as FormSortedList also does.
        field.view = this
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin(): Int = 0

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {}

    companion object Factory {
        fun create(context: Context, root: ViewGroup, field: Field): Boolean {
            UIFactory.Helpers.addToRootView(SystemServiceMessage(context, field), root, -1)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
