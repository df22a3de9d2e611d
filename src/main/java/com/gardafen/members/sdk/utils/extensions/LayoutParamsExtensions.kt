/*
 * Applies a Padding given in dp as pixel margins on view layout parameters.
 */
package com.gardafen.members.sdk.utils.extensions

import android.view.ViewGroup
import com.gardafen.members.sdk.views.Padding
import com.gardafen.ui.NumberUtils

/**
 * Each side is converted separately and passed in left, top, right, bottom order.
 */
fun ViewGroup.MarginLayoutParams.setMargins(padding: Padding) {
    this.setMargins(
        NumberUtils.dpFloatToPxInt(padding.left),
        NumberUtils.dpFloatToPxInt(padding.top),
        NumberUtils.dpFloatToPxInt(padding.right),
        NumberUtils.dpFloatToPxInt(padding.bottom)
    )
}
