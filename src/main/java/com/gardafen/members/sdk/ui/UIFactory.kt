package com.gardafen.members.sdk.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.views.CallToActionButton
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

const val CONTAINER_VALUE = 1100

fun setFontStyle(fieldView: View, layout: Layout) {
    // Buttons are styled through their label; any other view type is left untouched.
    val textView: TextView = fieldView as? TextView
        ?: (fieldView as? CallToActionButton)?.label
        ?: return

    layout.font?.let {
        textView.typeface = it.toTypeface()
    }

    layout.fontSize?.let {
        val fontSize = it.toFloat()
        if (layout.fontSizeMax != null) {
            // A maximum below the base size is ignored, so the ratio is never below 1.
            val fontSizeMax = layout.fontSizeMax!!.toFloat().takeIf { it >= fontSize } ?: fontSize

            val displayMetrics = textView.context.resources.displayMetrics

            val maxRatio = fontSizeMax / fontSize

            // The user's font scale; for example 1.3 with base 16 and max 18 gives ratio 1.125, so
            // the text is 18 dp in pixels instead of 20.8.
            val textScale = displayMetrics.scaledDensity / displayMetrics.density

            // Cap the system font scale so the text never grows beyond fontSizeMax
            val ratioToApply = if (textScale > maxRatio) maxRatio else textScale

            // Pixels are set directly so the platform does not apply the font scale a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * displayMetrics.density * ratioToApply)
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        }
    }

    layout.textAlign?.let {
        val align = when (it) {
            TextAlign.LEFT -> Gravity.LEFT
            TextAlign.RIGHT -> Gravity.RIGHT
            TextAlign.CENTER -> Gravity.CENTER
            else -> return@let
        }
        textView.gravity = align
    }

    layout.letterSpacing?.let {
        textView.letterSpacing = it.toFloat()
    }

    layout.lineHeight?.let {
        // Line height is taken as dp and rounded to whole pixels, which TextViewCompat requires.
        val lineHeightInPixels = NumberUtils.dpToPx(it.toFloat()).roundToInt()
        TextViewCompat.setLineHeight(textView, lineHeightInPixels)
    }
}
