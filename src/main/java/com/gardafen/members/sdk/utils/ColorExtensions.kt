/*
 * Color helpers for color ints and contexts, built on the AndroidX and app ColorUtils.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

/**
 * Replaces the existing alpha rather than scaling it; 0.5 gives 255*0.5=127.5, truncated to 127.
 */
@ColorInt
fun @receiver:ColorInt Int.withAlpha(@FloatRange(from = 0.0, to = 1.0) alpha: Float): Int {
    return androidx.core.graphics.ColorUtils.setAlphaComponent(this, (255 * alpha).toInt())
}

@ColorInt
fun Context.colorForColorString(colorString: String?): Int = ColorUtils.colorForColorString(this, colorString)
