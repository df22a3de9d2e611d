/*
 * Builds suggestion chips for a form field. parseChipsData reads the field's options into
 * ChipData, and createSuggestionChipsColorManager resolves chip colors from the palette with fixed
 * fallbacks. The remaining two builders turn those colors into selection-aware text colors and
 * backgrounds. In both the ColorStateList and the StateListDrawable the specific states come
 * before the empty set, because Android picks the first entry that matches.
 */
@file:JvmName("SuggestionChipsUtilsKt")

package com.gardafen.members.sdk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONArray
import org.json.JSONObject

private const val OPTIONS_KEY = "options"
private val DEFAULT_CHIP_BORDER_COLOR = Color.parseColor("#E5E8E8")

fun parseChipsData(field: Field): List<ChipData> {
  val optionsObject = Misc.fieldDataObject(field, OPTIONS_KEY)
  // An options value that is neither an object nor an array becomes null, which yields an empty
  // chip list.
  val optionsArray = when (optionsObject) {
    // Objects are converted through the registered JSONArray deserializer
    is JSONObject -> runCatching {
      // A missing or mistyped deserializer is caught and logged rather than thrown, and the object
      // then produces no chips.
      JsonDeserializableContainer.jsonDeserializableMap[JSONArray::class] as JsonDeserializable<JSONArray>?
        ?: error(
          "No [${JsonDeserializable::class.simpleName}] found for class ${JSONArray::class}. " +
            "It should be added manually to ${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
        )
    }.onFailure { Logger.TDLogE(JsonDeserializableContainer, it.message) }
      .getOrNull()
      ?.fromJsonOrNull(optionsObject)
    is JSONArray -> optionsObject
    else -> null
  }

  return optionsArray?.let { ChipData.fromJson(it) } ?: emptyList()
}

fun createSuggestionChipsColorManager(context: Context, field: Field): ColorManager =
  object : DefaultColorManager(ColorSet.create(context, field), context) {
    // A color found in the palette always wins. The fixed values below apply only when
    // paletteColor returns null, and names not listed fall back to the default manager.
    override fun getColorByName(colorName: PaletteValues): Int =
      ColorManager.paletteColor(context, colorName, palette) ?: when (colorName) {
        PaletteValues.DEFAULT -> 0xFF565757.toInt()
        PaletteValues.BACKGROUND -> colorSet.layoutBackgroundColor ?: Color.WHITE
        PaletteValues.BORDER -> colorSet.layoutBorderColor ?: DEFAULT_CHIP_BORDER_COLOR
        PaletteValues.SELECTED_BACKGROUND -> 0xFFE2F3FF.toInt()
        PaletteValues.SELECTED_BORDER, PaletteValues.ACTIVE -> 0xFF0060FC.toInt()
        else -> super.getColorByName(colorName)
      }
  }

/**
 * Selected and focused both map to the active color. The empty set comes last and catches every
 * other state.
 */
fun createSuggestionChipContentColorStateList(activeColor: Int, defaultColor: Int): ColorStateList =
  ColorStateList(
    arrayOf(
      intArrayOf(android.R.attr.state_selected),
      intArrayOf(android.R.attr.state_focused),
      intArrayOf()
    ),
    intArrayOf(activeColor, activeColor, defaultColor)
  )

internal fun createSuggestionChipBackgroundDrawable(
  cornerRadius: Float,
  strokeWidth: Int,
  backgroundStrokeColorSelected: Int,
  backgroundFillColorSelected: Int,
  borderColor: Int,
  backgroundFillColor: Int
): Drawable {
  fun createDrawable(strokeColor: Int, fillColor: Int) = GradientDrawable().apply {
    this.cornerRadius = cornerRadius
    this.setStroke(strokeWidth, strokeColor)
    this.setColor(fillColor)
  }

  // The selected entry must be added first, because the empty state set matches any state and
  // would otherwise hide it.
  return StateListDrawable().apply {
    addState(
      intArrayOf(android.R.attr.state_selected),
      createDrawable(backgroundStrokeColorSelected, backgroundFillColorSelected)
    )
    addState(intArrayOf(), createDrawable(borderColor, backgroundFillColor))
  }
}
