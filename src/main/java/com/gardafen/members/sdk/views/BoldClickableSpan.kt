/*
 * Styles a clickable span as underlined text in the link typeface, using a second color while
 * isPressed is true; subclasses supply onClick.
 */
package com.gardafen.members.sdk.views

import android.text.TextPaint
import android.text.style.ClickableSpan
import com.gardafen.members.sdk.ui.Typography

abstract class BoldClickableSpan @JvmOverloads constructor(
    private val color: Int = 0xFF0060FC.toInt()
) : ClickableSpan() {
    var isPressed = false
    private val colorPressed = 0xFF253ADD.toInt()

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = if (isPressed) colorPressed else color
        ds.isUnderlineText = true
        ds.typeface = Typography.Body.TEXT_LINK.font.toTypeface()
    }
}
