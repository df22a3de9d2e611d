package com.gardafen.members.sdk.utils.extensions

import android.util.Size
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

/**
 * Indicates whether the layout will be drawn with rounded corners, instead of squared ones.
 * The conditions for a [Layout] to return true is to have both [Layout]::cornerRadius
 * and [Layout]::borderThickness present and bigger than 0
 */
val Layout.shouldUseRoundedCorners: Boolean
    get() = (this.cornerRadius ?: -1f) > 0f && (this.borderThickness ?: -1f) > 0f

val Layout.typography: TextTypography?
    get() = TextTypography.fromLayoutOrNull(this)

val Layout.borderStyle: BorderStyle?
    get() = BorderStyle.fromLayoutOrNull(this)

/**
 * Both dimensions must be in DP; if either is missing or uses another unit the whole size is null.
 */
val Layout.size: Size?
    get() = this.width
        ?.takeIf { it.type == SizeType.DP }?.let { NumberUtils.dpToPx(it.value).roundToInt() }
        ?.let { width ->
            val height = this.height
                ?.takeIf { it.type == SizeType.DP }?.let { NumberUtils.dpToPx(it.value).roundToInt() }
                ?: return null
            // Width and height are dp converted to pixels and rounded to the nearest pixel.
            Size(width, height)
        }
