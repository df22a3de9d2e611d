/*
 * Shows the field title as a centred text view, in the chat timestamp font and the secondary gray
 * colour, and links itself as the field's view. It uses the bold form of the font when the field
 * has TDFieldOptionBold. It holds no value, so the FieldValueHandler methods return null or zero.
 * create inserts it into the root at the given index and, for a ConstraintLayout root, applies the
 * field's layout params.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.ui.NumberUtils

/**
 * The day heading between chat messages ("TODAY", a weekday or a date); its field data holds the
 * day under "dateTime".
 */
@SuppressLint("ViewConstructor")
class DateDelimiterView(context: Context, private val field: Field) : AppCompatTextView(context), FieldValueHandler {

    init {
        // Full width, so the centre gravity places the text in the middle of the row.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        val padding = NumberUtils.dpToPx(8)
        // 8dp of padding above and below the text, and none at the sides.
        setPadding(0, padding, 0, padding)
        text = field.title
        setTextColor(resources.getColor(R.color.secondaryGrayColor, null))
        val font = TDFonts.chatBubbleTimestampFont()
        // inBold gives the bold form of the same timestamp font.
        TDFont.setFont(this, if (field.params.contains("TDFieldOptionBold")) font.inBold() else font)
        field.view = this
    }

    override fun getField(): Field = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin(): Int = 0

    override fun conditionalFieldAction() {}

    override fun onConfigurationChanged() {}

    companion object {
        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field, index: Int, controller: IFieldControllerActions): Boolean {
            UIFactory.Helpers.addToRootView(DateDelimiterView(context, field), root, index)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            // Reports success for every field.
            return true
        }
    }
}
