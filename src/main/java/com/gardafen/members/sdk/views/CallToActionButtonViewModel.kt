/*
 * Derives the display state of a call-to-action button from a Field and palette colours. The field
 * text is split into a title-cased label and an optional subtitle. Style values are fixed once in
 * init from the field layout and its params option strings: typography, colours, icons, alignment,
 * elevation and rotation. Later, updateText refreshes only fullText, labelText and subLabelText,
 * so style derived from text, such as iconTintColor, keeps the text seen at construction.
 * getUITimerValues and getContentDescriptionForAutomation read the field on demand.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.ButtonType
import com.gardafen.members.sdk.utils.getButtonType
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.ui.NumberUtils
import org.json.JSONObject
import java.util.Locale

internal class CallToActionButtonViewModel(
    private val context: Context,
    private val field: Field,
    colorManager: ColorManager,
) {

    // Title, Sub-Title
    var labelText: String? = null
    var subLabelText: String? = null
    var bgColor: Int = Color.WHITE
    var fullText: String = field.title.orEmpty()
    /**
     * Option flags are read from field params once, so later changes to params are not reflected
     * in them.
     */
    val isInactive: Boolean = field.params.orEmpty().contains("TDFieldOptionIsInactive")
    private val isCallButton: Boolean = field.params.orEmpty().contains("TDFieldOptionButtonCall")
    private val isFaxButton: Boolean = field.params.orEmpty().contains("TDFieldOptionButtonFax")

    // Style
    val buttonType: ButtonType
    val labelTextTypography: TextTypography
    val subLabelTypography: TextTypography
    val labelTextColor: Int
    val subLabelTextColor: Int
    val iconTintColor: Int?
    val iconResId: Int?
    val iconLeftResId: Int?
    val textAlign: TextAlign?
    val elevation: Float?
    val iconRotation: Float

    init {
        // The background comes from the palette and replaces the WHITE default; it must be set
        // before getButtonType reads it.
        bgColor = colorManager.getColorByName(PaletteValues.BACKGROUND)
        buttonType = getButtonType(bgColor, field.layout)
        // Fills labelText and subLabelText from the title; with a null title both stay null.
        field.title?.let { updateText(it) }
        // Label Text Style
        labelTextTypography = TextTypography.fromLayoutOrNull(field.layout)
            ?: if (field.params.orEmpty().contains("TDFieldOptionFontMediumHeader")) {
                // Precedence is: a typography from the layout, then MEDIUM for the medium-header
                // option, then DEFAULT for call or fax buttons, otherwise BOLD.
                Typography.Button.MEDIUM
            } else if (isCallButton || isFaxButton) {
                Typography.Body.DEFAULT
            } else {
                null
            } ?: Typography.Button.BOLD
        subLabelTypography = if (field.params.orEmpty().contains("TDFieldOptionFontMediumHeader")) {
            Typography.Body.SMALL
        } else {
            Typography.Body.SMALL
        }

        // Colors
        labelTextColor = colorManager.getColorByName(PaletteValues.TEXT)
        // The sub-label shares the palette TEXT colour with the label.
        subLabelTextColor = labelTextColor

        val tintColor = Misc.fieldDataObject(field, "tintColor")
        // A tintColor string in the field data wins; otherwise a button with blank text gets no
        // tint and others use the text colour, e.g. title "  " with no tintColor gives null.
        iconTintColor = when {
            tintColor is String -> {
                ColorUtils.colorForColorString(
                    context,
                    tintColor
                )
            }

            fullText.isBlank() -> null
            else -> subLabelTextColor
        }

        // A resolved id of 0 is treated as no image, so iconResId is either a non-zero id or null.
        iconResId = field.image?.let { Misc.getImageResourceId(context, it) }.takeIf { it != 0 }
        iconLeftResId = when {
            isCallButton -> R.drawable.icn_phonenumber
            isFaxButton -> R.drawable.icn_fax
            else -> null
        }

        // Call and fax buttons force left alignment so the text sits beside the leading icon;
        // otherwise the layout alignment, possibly null, is used.
        textAlign = if (iconLeftResId != null) TextAlign.LEFT else field.layout?.textAlign

        // The layout elevation is converted from dp to pixels; a missing elevation stays null.
        elevation = field.layout?.elevation
            ?.let { NumberUtils.dpToPx(it) }

        iconRotation = if (field.params.orEmpty().contains("TDFieldOptionRotateIcon180")) 180f else 0f
    }

    fun updateText(fullText: String) {
        this.fullText = fullText
        labelText = getLabelTextOrNull()
        subLabelText = getSubLabelTextOrNull()
    }

    fun getUITimerValues(): JSONObject? {
        // Returns null unless the UItimer option is set and the field data holds a JSONObject.
        if (!(field.params.orEmpty().contains("TDFieldOptionUItimer"))) return null

        val uiTimerValues = Misc.fieldDataObject(field, "ui_timer_values")
        if (uiTimerValues !is JSONObject) return null

        // Looks up a registered JSONObject deserializer; if none exists, the error is logged, and
        // in that case or when parsing gives null, the raw JSON object is returned.
        return kotlin.runCatching {
            (JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class] as JsonDeserializable<JSONObject>?
                ?: throw IllegalStateException("No [" + JsonDeserializable::class.simpleName + "] found for class " + JSONObject::class + ". It should be added manually to " + JsonDeserializableContainer::class.qualifiedName + ".jsonDeserializableMap"))
        }
            .onFailure {
                Logger.TDLogE(
                    JsonDeserializableContainer,
                    it.message
                )
            }
            .getOrNull()
            ?.fromJsonOrNull(uiTimerValues)
            ?: uiTimerValues
    }

    fun getContentDescriptionForAutomation(): String? {
        return if (!field.name.isNullOrBlank()) {
            buildString {
                // E.g. name "pay" and text "pay now\nfee" give "_CallToActionButton_pay|PAY NOW";
                // without a label the pipe part is left off.
                append("_CallToActionButton_${field.name}")
                val labelValue = getLabelTextOrNull()
                labelValue
                    ?.uppercase(Locale.getDefault())
                    ?.let {
                        append("|")
                        append(it)
                    }
            }
        } else {
            null
        }
    }


    /**
     * Takes the first line of fullText, title-cased, with a blank line giving null, e.g. "book
     * now\nToday" becomes "Book now".
     */
    private fun getLabelTextOrNull(): String? = fullText
        .substringBefore('\n')
        .takeUnless { it.isBlank() }
        ?.replaceFirstChar(Char::titlecase)

    /**
     * Only applies with the subtitle option; it takes the text after the first newline, so text
     * with no newline yields "" and then null.
     */
    private fun getSubLabelTextOrNull(): String? = fullText
        .takeIf { field.params.orEmpty().contains("TDFieldOptionSubtitle") }
        ?.substringAfter('\n', "")
        ?.takeUnless { it.isBlank() }
        ?.replaceFirstChar(Char::titlecase)
}
