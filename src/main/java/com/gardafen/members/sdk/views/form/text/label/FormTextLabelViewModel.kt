/*
 * Derives a form text label's display state from a Field once, in init, and keeps it fixed
 * afterwards. The label text is rendered from the title as markdown, as HTML or as plain text,
 * depending on option strings in params. It also records whether an icon shows and on which side,
 * whether the label is a footer, and whether it can take focus.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.Misc

@StabilityInferred(parameters = 0)
internal class FormTextLabelViewModel(context: Context, tdField: Field) :
    AbstractFormTextLabelViewModel(context, tdField) {

    val labelText: CharSequence
    val hasIcon: Boolean
    val iconPosition: FormTextLabel.IconPosition?
    val isFooter: Boolean
    val isFocusable: Boolean

    init {
        // The markdown option is checked first, so when params holds both options the title is
        // rendered as markdown and the HTML option is ignored.
        when {
            tdField.params?.contains("TDFieldOptionMarkdown") == true -> {
                labelText = Misc.setTextWithMarkdown(context, null, tdField.title, tdField.params)
            }
            tdField.params?.contains("TDFieldOptionHTML") == true -> {
                labelText = HtmlCompat.fromHtml(tdField.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
            else -> {
                labelText = tdField.title
            }
        }

        hasIcon = tdField.image.isNotEmpty()
        // The position is null when the field has no image. With an image it is LEFT only if
        // params holds the left-icon option; otherwise it is RIGHT, including when params is null.
        iconPosition = if (hasIcon) {
            when {
                tdField.params?.contains("TDFieldOptionIconLeft") ?: false ->
                    FormTextLabel.IconPosition.LEFT
                else ->
                    FormTextLabel.IconPosition.RIGHT
            }
        } else {
            null
        }

        isFooter = tdField.isFooter
        // Focusable when it has a typed action, or when its title contains a real (non-bold) link
        isFocusable =
            (tdField.action == null && tdField.clickActionListener == null || tdField.action?.type.isNullOrEmpty())
                .not() || tdField.title?.let { title ->
                tdField.links?.any { l ->
                    return@any l.url != "http://bold" && FieldUtils.containsLinkInTitle(tdField, l)
                }
            } ?: false
    }
}
