/*
 * Extends the shared label styling with text-specific values for the field: initial text,
 * alignment, bold, caps, links, a line limit and a heading flag. Markdown formatting wins over
 * HTML when both options are present, and without either the raw title is used.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Misc

class FormTextLabelTextViewViewModel(context: Context, private val tdField: Field?) : AbstractFormTextLabelViewModel(context, tdField) {

    val labelInitialText:CharSequence? = when {
        tdField?.params?.contains("TDFieldOptionMarkdown") == true
                -> Misc.setTextWithMarkdown(context, null, tdField.title, tdField.params)
        tdField?.params?.contains("TDFieldOptionHTML") == true
                -> HtmlCompat.fromHtml(tdField.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
        else ->  tdField?.title
    }

    val textAlign: TextAlign = getFieldTextAlign()

    var isBold: Boolean = tdField?.params?.contains("TDFieldOptionBold") == true

    val allCaps: Boolean = tdField?.params?.contains("TDFieldOptionCapitalizeCharacters") == true

    val hasLinks: Boolean = tdField?.links?.isNotEmpty() == true

    val numberOfLines: Int? = tdField?.let { FieldUtils.getNumberOfLines(it) }

    /**
     * A line limit applies only when the option is set and FieldUtils returns a count; a count
     * alone is not enough.
     */
    val hasMaxLinesLimit: Boolean = tdField?.params?.contains("TDFieldOptionNumberOfLines") == true && numberOfLines != null

    /**
     * True when the params contain either header option; null or empty params give false.
     */
    val isHeading: Boolean = tdField?.params?.let {
        !it.isEmpty() && listOf("TDFieldOptionFontHeader", "TDFieldOptionFontMediumHeader").any { line -> it.contains(line) }
    } == true

    /**
     * An explicit layout textAlign wins over the center option; anything else falls back to LEFT.
     */
    private fun getFieldTextAlign(): TextAlign {
        tdField?.layout?.textAlign?.let { return it }

        return when {
            tdField?.params?.contains("TDFieldOptionTextAlignCenter") == true -> TextAlign.CENTER
            else -> TextAlign.LEFT
        }
    }
}
