/*
 * Shows a name's initials on a coloured circle drawn by a single GradientDrawable. Colours come
 * from a ColorManager palette or from colour strings passed in. The defaults are
 * DEFAULT_COLOR_VALUE for the circle and white for the text. TDAvatarInitialsColorManager lets a
 * chat participant's own colours replace the palette's.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatParticipant
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.ui.NumberUtils

/**
 * A round avatar that shows a person's initials in place of a photo.
 */
class TdAvatarInitials(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * Gives the circle, text and border colours for [setInitials] without colours.
     */
    var colorManager: ColorManager? = null

    /**
     * One drawable is set as the background once, and later calls only recolour it.
     */
    private val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL }

    init {
        gravity = Gravity.CENTER
        background = circle
        // Hidden from accessibility services, so the initials are not read out.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setInitials(name: String?) {
        // Without a manager, the defaults are used and no border is set.
        val colors = colorManager
        text = name.getInitials()
        circle.setColor(colors?.getColorByName(PaletteValues.AVATAR_BACKGROUND) ?: ColorManager.DEFAULT_COLOR_VALUE)
        setTextColor(colors?.getColorByName(PaletteValues.AVATAR_TEXT) ?: Color.WHITE)
        // The border is drawn one dp wide, and only for a non-empty colour string.
        colors?.getColorStringByName(PaletteValues.BORDER)?.takeIf { it.isNotEmpty() }?.let {
            circle.setStroke(NumberUtils.dpToPx(1), ColorUtils.colorForColorString(context, it))
        }
    }

    /**
     * Colours are colour strings; an empty one keeps the default (brand circle, white text, no
     * border).
     */
    fun setInitials(name: String?, backgroundColor: String?, textColor: String?, borderColor: String?) {
        text = name.getInitials()
        circle.setColor(colorOrNull(backgroundColor) ?: ColorManager.DEFAULT_COLOR_VALUE)
        setTextColor(colorOrNull(textColor) ?: Color.WHITE)
        colorOrNull(borderColor)?.let { circle.setStroke(NumberUtils.dpToPx(1), it) }
    }

    /**
     * A null or empty string gives null, so the caller's default applies.
     */
    private fun colorOrNull(color: String?): Int? =
        color?.takeIf { it.isNotEmpty() }?.let { ColorUtils.colorForColorString(context, it) }

    /**
     * The participant's own avatar colours win over the field's palette.
     */
    class TDAvatarInitialsColorManager(context: Context, private val participant: ChatParticipant?, field: Field) :
        DefaultColorManager(ColorSet.create(context, field), context) {

        /**
         * Only the avatar background and text colours use the participant. An empty or missing
         * participant colour, or any other name, falls back to the field's palette through the
         * superclass. For example, an avatarColor of "" gives the palette's avatar background.
         */
        override fun getColorByName(colorName: PaletteValues): Int = when (colorName) {
            PaletteValues.AVATAR_BACKGROUND -> participant?.avatarColor
            PaletteValues.AVATAR_TEXT -> participant?.avatarTextColor
            else -> null
        }?.takeIf { it.isNotEmpty() }?.let { ColorUtils.colorForColorString(context, it) }
            ?: super.getColorByName(colorName)
    }
}
