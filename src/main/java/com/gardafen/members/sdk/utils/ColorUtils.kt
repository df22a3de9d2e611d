/*
 * Turns color names, hex strings and brand overrides into packed ARGB ints, and builds
 * state-dependent drawables and color state lists for cursors, chips, radio buttons and pressed or
 * focused overlays. The brand helpers read optional overrides from ApiInstance and fall back to
 * color resources. colorForColorString sends names such as "primary", "purple", "green" and
 * "error" through those helpers, so a configured brand color changes every caller that passes
 * those names. Hex input goes through colorFromHex, which never throws: on failure it logs and
 * returns the caller's default.
 */
package com.gardafen.members.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import com.gardafen.graphics.highlightColor
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.extensions.ContextUtils
import com.gardafen.ui.NumberUtils
import java.lang.reflect.Field
import kotlin.jvm.JvmStatic

object ColorUtils {

    @JvmStatic
    fun colorForColorString(c: Context, colorName: String?): Int {
        // The light-blue resource is the result for null, empty or unrecognised names; unlike the
        // "lightBlue" case, this fallback ignores the tertiary override.
        var color = ContextUtils.getColorCompat(c, R.color.lightBlueColor)
        if (colorName != null && colorName.isNotEmpty()) {
            when (colorName) {
                "lightBlue" -> color = lightBlueColor(c)
                "gray" -> color = ContextUtils.getColorCompat(c, R.color.secondaryGrayColor)
                "lightGray" -> color = ContextUtils.getColorCompat(c, R.color.lightGrayColor)
                "lighterGray" -> color = ContextUtils.getColorCompat(c, R.color.lighterGrayColor)
                "darkGray" -> color = ContextUtils.getColorCompat(c, R.color.darkGrayColor)
                "messageCellGray" -> color = ContextUtils.getColorCompat(c, R.color.messageCellGrayColor)
                "semiTransparentWhite" -> color = 0x33FFFFFF
                "purple" -> color = brandPrimaryColor(c)
                "primary" -> color = brandPrimaryColor(c)
                "green" -> color = lightGreenColor(c)
                "greenAccessible" -> color = ContextUtils.getColorCompat(c, R.color.lightGreenAccessible)
                "white" -> color = Color.WHITE
                "black" -> color = Color.BLACK
                "clear" -> color = 0x00FFFFFF
                "error" -> color = errorYellowColor(c)
                "errorText" -> color = errorTextColor(c)
                "cvsRed" -> color = ContextUtils.getColorCompat(c, R.color.cvs_red)
                "red" -> color = Color.RED
                "partner_healthiestyou_orange" -> color = 0xFFF57C00.toInt()
                "fieldTitleLabelTextColor" -> color = ContextUtils.getColorCompat(c, R.color.fieldTitleLabelTextColor)
                else -> {
                    // Any name containing "0x" anywhere is parsed as hex, with light blue as the
                    // fallback: "0xFF0060FC" gives argb(255, 0, 96, 252). A name starting only
                    // with "#" does not reach the parser and ends in the case-insensitive checks
                    // below.
                    if (colorName.contains("0x")) {
                        color = colorFromHex(colorName, color)
                    } else
                        color = when {
                            // The named cases above match case-sensitively; only these three
                            // ignore case, so "YELLOW" resolves but "WHITE" falls back to light
                            // blue.
                            colorName.equals("yellow", true) -> Color.YELLOW
                            colorName.equals("cyan", true) -> Color.CYAN
                            colorName.equals("orange", true) -> 0xFFFFB600.toInt()
                            else -> color
                        }
                }
            }
        }
        return color
    }

    @JvmStatic
    fun lightBlueColor(c: Context): Int {
        // A non-null ApiInstance override always wins; the resource is used only when no override
        // is set. The helpers below follow the same pattern.
        return ApiInstance.tertiaryColor
            ?: ContextUtils.getColorCompat(c, R.color.lightBlueColor)
    }


    fun lightGreenColor(c: Context): Int {
        return ApiInstance.secondaryColor
            ?: ContextUtils.getColorCompat(c, R.color.lightGreenColor)
    }

    @JvmStatic
    fun brandPrimaryColor(c: Context): Int {
        return ApiInstance.primaryColor ?: ContextUtils.getColorCompat(
            c,
            R.color.brandPurpleColor)
    }

    @JvmStatic
    fun errorYellowColor(c: Context): Int {
        return ApiInstance.errorColor ?: ContextUtils.getColorCompat(c,
            R.color.errorYellowColor)
    }

    @JvmStatic
    fun errorTextColor(c: Context): Int {
        return ApiInstance.errorTextColor ?: ContextUtils.getColorCompat(c,
            R.color.error_text)
    }

    @JvmStatic
    @ColorInt
    fun colorFromHex(colorHex: String, @ColorInt defaultColor: Int): Int {
        return runCatching {
            // The anchored pattern strips a single leading "0x" or "#" and leaves the rest. For
            // example, "#1A2B3C" becomes "1A2B3C", which gives rgb(26, 43, 60).
            val hex = colorHex.replace(Regex("(?m)^(0x|#)"), "")
            when (hex.length) {
                6 -> {
                    val r = Integer.parseInt(hex.substring(0, 2), 16)
                    val g = Integer.parseInt(hex.substring(2, 4), 16)
                    val b = Integer.parseInt(hex.substring(4, 6), 16)
                    Color.rgb(r, g, b)
                }
                // Eight digits are read as AARRGGBB: the first pair is alpha, not red.
                8 -> {
                    val a = Integer.parseInt(hex.substring(0, 2), 16)
                    val r = Integer.parseInt(hex.substring(2, 4), 16)
                    val g = Integer.parseInt(hex.substring(4, 6), 16)
                    val b = Integer.parseInt(hex.substring(6, 8), 16)
                    Color.argb(a, r, g, b)
                }
                else -> throw IllegalStateException("Hex color length must be of size 6 or 8 [" + colorHex + "]")
            }
        }.onFailure {
            // Non-hex characters make parseInt throw NumberFormatException. That exception, and
            // the wrong-length exception above, are both caught here and turned into the default
            // color.
            Logger.TDLogE(ColorUtils::class.java, "error parsing HEX color: " + it.message)
        }.getOrDefault(defaultColor)
    }

    @JvmStatic
    fun getHighlightColor(color: Int): Int {
        return highlightColor(color)
    }

    @JvmStatic
    fun blendColor(color1: Int, color2: Int, ratio: Float): Int {
        // A ratio of 0 returns color1, 1 returns color2, and values in between mix each ARGB
        // channel linearly.
        return androidx.core.graphics.ColorUtils.blendARGB(color1, color2, ratio)
    }

    @JvmStatic
    @SuppressLint("DiscouragedPrivateApi")
    fun setCursorColor(field: EditText, colorName: String?) {
        val cursor: Int = getCursorResource(colorName)
        // API 29 added a public setter for the cursor drawable. Older versions write TextView's
        // private field through reflection. If that fails, the exception is logged at debug level
        // and the cursor is left unchanged.
        if (Build.VERSION.SDK_INT >= 29) {
            field.setTextCursorDrawable(cursor)
        } else {
            try {
                var f: Field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                f.isAccessible = true
                f.set(field, cursor)
            } catch (e: Exception) {
                Logger.TDLogD(this, e.message)
            }
        }
    }

    private fun getCursorResource(colorName: String?): Int {
        // Only "purple" and "green" pick their own drawables; null and every other name keep the
        // blue cursor.
        var cursor = R.drawable.gardafen_cursor_blue

        ApiInstance.useDesignPulseRev1()
        when (colorName) {
            "purple" -> cursor = R.drawable.gardafen_cursor_purple
            "green" -> cursor = R.drawable.gardafen_cursor_green
        }

        return cursor
    }

    fun createForegroundDrawable(
        pressedColor: Int = Color.BLACK.withAlpha(0.35f),
        focusedColor: Int = 0xFF0060FC.toInt().withAlpha(0.2f),
    ): Drawable {
        // ColorStateList uses the first row that matches, so focused takes priority over pressed.
        // The empty last row matches every state and leaves the view transparent when it is
        // neither focused nor pressed.
        return GradientDrawable().apply {
            color = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(focusedColor, pressedColor, Color.TRANSPARENT)
            )
        }
    }

    fun createChipContentColorStateList(): ColorStateList {
        // The negated enabled state in the first row means a disabled chip shows the gray text
        // color even while it is focused or pressed.
        return ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf()
            ),
            intArrayOf(0xFF696B6B.toInt(), 0xFF0060FC.toInt(), 0xFF0060FC.toInt(), 0xFF565757.toInt())
        )
    }

    fun createChipBackgroundDrawable(cornerRadius: Float = 0f, strokeEnabled: Boolean = false): GradientDrawable {
        return GradientDrawable().apply {
            // strokeEnabled changes only the resting stroke color; focused and pressed strokes
            // stay blue either way.
            val strokeStateList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(0xFF0060FC.toInt(), 0xFF0060FC.toInt(),
                    if (strokeEnabled) 0xFFC9311A.toInt() else 0xFFE5E8E8.toInt())
            )

            val backgroundStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(0xFFE5E8E8.toInt(), 0xFFE2F3FF.toInt(), 0xFFE2F3FF.toInt(), 0xFFF7F9F9.toInt())
            )

            setCornerRadius(cornerRadius)
            setColor(backgroundStateList)
            // The 1dp stroke width is converted to pixels, so the border keeps the same physical
            // thickness across screen densities.
            setStroke(NumberUtils.dpToPx(1), strokeStateList)
        }
    }

    fun createRadioButtonColorStateList(c: Context): ColorStateList {
        // A checked button uses the brand primary color, including any ApiInstance override; every
        // other state uses the gray resource.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )

        val colors = intArrayOf(
            brandPrimaryColor(c),
            c.getColor(R.color.grayColor)
        )

        return ColorStateList(states, colors)
    }

    /**
     * Creates a transparent color based on the transparency of the provided color.
     *
     * @param color The original color.
     * @param transparency The desired transparency value, where 0.0 represents fully opaque and 1.0 represents fully transparent.
     * @return The transparent version of the provided color.
     */
    @JvmStatic
    fun transparentColor(color: Int, transparency: Float): Int{
        // The transparency is inverted into alpha: 0.25 gives (0.75 * 255) = 191.25, truncated to
        // 191. A transparency outside 0..1 yields an alpha outside 0..255, which setAlphaComponent
        // rejects with IllegalArgumentException.
        val alpha = ((1 - transparency) * 255).toInt()
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha)
    }

}
