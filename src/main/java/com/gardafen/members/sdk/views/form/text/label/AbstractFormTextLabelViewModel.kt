/*
 * Derives label styling from an optional Field: text color, background color, corner radius, inner
 * padding, layout and three flags read from the field's params. Each property is evaluated at
 * construction, and a null field gives null styling values, the fallback text color and false
 * flags.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.views.Padding

abstract class AbstractFormTextLabelViewModel(context: Context, tdField: Field?) {
    // falls back to the default dark text color when no color is given
    var labelTextColor: Int = tdField?.textColor
            ?.takeIf { it.isNotBlank() }
            ?.let { ColorUtils.colorForColorString(context, it) }
            ?: 0xFF181919.toInt()

    /**
     * A missing or blank color string yields null rather than a parsed color.
     */
    val labelBackgroundColor: Int? = tdField?.layout?.backgroundColor
            ?.takeIf { it.isNotBlank() }
            ?.let { ColorUtils.colorForColorString(context, it) }

    val labelCornerRadius: Float? = tdField?.layout?.cornerRadius

    val layout: Layout? = tdField?.layout

    val labelInnerPadding: Padding? = tdField?.layout?.innerPadding

    /**
     * Each flag is true only when params exist and contain the option; null field or null params
     * fall to false through the == true comparison.
     */
    val isSingleLine: Boolean = tdField?.params
            ?.contains("TDFieldOptionSingleLine") == true

    val isTheSameLine: Boolean = tdField?.params
            ?.contains("TDFieldOptionSameLine") == true

    val hasOptionRight: Boolean = tdField?.params
            ?.contains("TDFieldOptionRight") == true
}
