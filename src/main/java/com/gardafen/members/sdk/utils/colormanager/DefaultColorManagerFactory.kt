package com.gardafen.members.sdk.utils.colormanager

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.TDPalette
import com.gardafen.members.sdk.utils.extensions.StringUtils
import kotlin.jvm.JvmStatic

object DefaultColorManagerFactory : ColorManagerFactory {

    @JvmStatic
    fun createScreenColorManager(context: Context, palette: TDPalette): ColorManager {
        // Every color override is left null, so the palette alone decides the colors of a screen.
        return createColorManager(context, palette = palette)
    }

    override fun createColorManager(
        context: Context,
        textTint: Int?,
        textColor: Int?,
        background: Int?,
        border: Int?,
        palette: TDPalette
    ): ColorManager =
        DefaultColorManager(
            ColorSet(
                textTint,
                textColor,
                background,
                border,
                palette = palette
            ),
            context
        )

    /**
     * The border color is passed through as given, while the text tint, text color and background
     * strings are converted with StringUtils.colorOrNull, so a null field value leaves that color
     * null.
     */
    override fun createColorManager(context: Context, field: Field, palette: TDPalette) =
        createColorManager(
            context = context,
            textTint = StringUtils.colorOrNull(field.color, context),
            textColor = StringUtils.colorOrNull(field.textColor, context),
            background = field.layout?.backgroundColor?.let { StringUtils.colorOrNull(it, context) },
            border = field.layout?.borderColor,
            palette
        )

}
