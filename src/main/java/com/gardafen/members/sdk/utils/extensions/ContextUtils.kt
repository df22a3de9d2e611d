/*
 * Looks up colours, drawables and dimensions from a Context. Each lookup is offered as a Kotlin
 * extension or as a static method on ContextUtils for Java callers.
 */
package com.gardafen.members.sdk.utils.extensions

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * The drawable resource of this app with the name, or 0 when there is none. Names are matched the
 * way drawables are named: lowercase, with underscores for hyphens ("Icon-Home" is "icon_home").
 */
@DrawableRes
fun Context.getDrawableIdByName(name: String?): Int =
    if (name.isNullOrEmpty()) 0 else resources.getIdentifier(name.lowercase().replace("-", "_"), "drawable", packageName)

/**
 * Static wrappers for Java callers.
 */
object ContextUtils {
    // ContextCompat picks the colour lookup that suits the device's API level.
    @JvmStatic
    @ColorInt
    fun getColorCompat(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    // Delegates to the extension, so a null or empty name gives 0 without a lookup.
    @JvmStatic
    @DrawableRes
    fun getDrawableIdByName(context: Context, name: String?): Int = context.getDrawableIdByName(name)

    /** A dimension resource in whole pixels, rounded. */
    @JvmStatic
    fun dpPixel(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)
}
