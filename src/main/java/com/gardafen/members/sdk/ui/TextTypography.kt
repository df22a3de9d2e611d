/*
 * Holds a font, a text size and an optional integer line height, and builds one from either a
 * Layout or a raw JSON object. Both builders return null unless a font and a size are present,
 * while a missing line height just stays null.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.Logger
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import org.json.JSONObject

data class TextTypography(
    val font: Font,
    val textSize: Float,
    val lineHeight: Int?
) {

    companion object {
        private const val FONT_KEY = "font"
        private const val TEXT_SIZE_KEY = "text_size"
        private const val LINE_HEIGHT_KEY = "line_height"

        @JvmStatic
        fun fromLayoutOrNull(layout: Layout?): TextTypography? {
            // `?: return null` inside the argument list leaves the function before any object is
            // built. The layout's float line height is rounded, e.g. 23.5 becomes 24.
            return TextTypography(
                font = layout?.font ?: return null,
                textSize = layout.fontSize ?: return null,
                lineHeight = layout.lineHeight?.roundToInt()
            )
        }

        fun fromJsonOrNull(rawData: JSONObject): TextTypography? {
            // Each key is read only when it is present and not JSON null. A read that throws is
            // logged together with the JSON and treated as absent.
            val rawFont = if (rawData.has(FONT_KEY) && !rawData.isNull(FONT_KEY)) {
                try {
                    rawData.getString(FONT_KEY)
                } catch (e: Exception) {
                    Logger.TDLogE(rawData, e.message)
                    null
                }
            } else {
                null
            }

            rawFont ?: return null

            // A font name that Font.fromValue does not recognise also yields null.
            val font = Font.fromValue(rawFont) ?: return null

            // The size is read as a double and narrowed to Float, and failing to read it ends the
            // builder with null. A failed line-height read only leaves lineHeight null.
            return TextTypography(
                font = font,
                textSize = (if (rawData.has(TEXT_SIZE_KEY) && !rawData.isNull(TEXT_SIZE_KEY)) {
                    try {
                        rawData.getDouble(TEXT_SIZE_KEY)
                    } catch (e: Exception) {
                        Logger.TDLogE(rawData, e.message)
                        null
                    }
                } else {
                    null
                } ?: return null).toFloat(),
                lineHeight = if (rawData.has(LINE_HEIGHT_KEY) && !rawData.isNull(LINE_HEIGHT_KEY)) {
                    try {
                        rawData.getInt(LINE_HEIGHT_KEY)
                    } catch (e: Exception) {
                        Logger.TDLogE(rawData, e.message)
                        null
                    }
                } else {
                    null
                }
            )
        }
    }

}
