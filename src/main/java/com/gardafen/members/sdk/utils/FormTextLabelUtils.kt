/*
 * Builds a rounded GradientDrawable background whose corner radius is given in dp.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object FormTextLabelUtils {

    fun createBackgroundDrawable(
        context: Context,
        cornerRadius: Float,
        color: Int?
    ): Drawable {
        val shape = GradientDrawable()
        // The corner radius is converted from dp to pixels before it is set.
        shape.cornerRadius = DimensionUtils.dpToPx(context, cornerRadius).toFloat()
        // A null color skips setColor, so no fill color is set on the shape.
        if (color != null) {
            shape.setColor(color)
        }
        return shape
    }

}
