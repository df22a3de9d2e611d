/*
 * Turns a loosely typed panel description into a BorderedPanelData. parseData reads the JSON
 * object stored under "field_data", copies the panel styling keys and passes each entry of the
 * items array to parseItemData. Most fields are written only when their key is present, so absent
 * keys leave the data classes' defaults. Items get icon and text parts only when their type
 * matches the ITEM value.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.BorderedPanelData
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import org.json.JSONObject

object BorderedPanelDataParser {
    private const val BORDER_WIDTH_KEY = "borderWidth"
    private const val BORDER_COLOR_KEY = "borderColor"
    private const val CORNER_RADIUS_KEY = "cornerRadius"
    private const val COLOR_KEY = "color"
    private const val ITEMS_KEY = "items"
    private const val TYPE_KEY = "type"
    private const val HEIGHT_KEY = "height"
    private const val PADDING_KEY = "padding"
    private const val IS_HEADER_KEY = "isHeader"
    private const val WIDTH_KEY = "width"
    private const val ICON_KEY = "icon"
    private const val ICON_NAME_KEY = "iconName"
    private const val TITLE_KEY = "title"
    private const val TEXT_KEY = "text"
    private const val PARAMS_KEY = "params"
    private const val SUBTITLE_KEY = "subtitle"
    private const val TEXT_ALIGNMENT_KEY = "textAlignemnt"
    private const val TEXT_COLOR_KEY = "textColor"
    private const val WIDTH_RELATIVE_TO_SCREEN_KEY = "widthRelativeToScreen"
    private const val DETAILS_KEY = "details"
    private const val LINKS_KEY = "links"

    fun parseData(data: HashMap<String, Any?>): BorderedPanelData {
        val borderedPanelData = BorderedPanelData()

        val fieldData = data["field_data"]
        // A missing "field_data" entry, or any value that is not a JSONObject, returns the default
        // BorderedPanelData untouched.
        if (fieldData is JSONObject) {
            if (fieldData.has(BORDER_WIDTH_KEY)) {
                // optInt gives 0 when the value cannot be read as a number, so a malformed width
                // replaces the default with 0.
                borderedPanelData.borderWidth = fieldData.optInt(BORDER_WIDTH_KEY)
            }
            if (fieldData.has(BORDER_COLOR_KEY)) {
                borderedPanelData.borderColor = fieldData.optString(BORDER_COLOR_KEY)
            }
            if (fieldData.has(CORNER_RADIUS_KEY)) {
                borderedPanelData.cornerRadius = fieldData.optInt(CORNER_RADIUS_KEY)
            }
            if (fieldData.has(COLOR_KEY)) {
                borderedPanelData.color = fieldData.optString(COLOR_KEY)
            }
            // Unlike the other fields, items is assigned even when the value is not an array:
            // optJSONArray returns null and the safe-call chain stores that null.
            if (fieldData.has(ITEMS_KEY)) {
                borderedPanelData.items =
                    fieldData.optJSONArray(ITEMS_KEY)?.asJsonObjectList()?.map { item ->
                        parseItemData(item)
                    }
            }
        }

        return borderedPanelData
    }

    private fun parseItemData(item: JSONObject): BorderedPanelData.BorderedPanelItemData {
        val itemData = BorderedPanelData.BorderedPanelItemData()

        // Type, height and padding are read for every item whatever its type, and padding is kept
        // as a raw string.
        if (item.has(TYPE_KEY)) {
            itemData.type = item.optString(TYPE_KEY)
        }
        if (item.has(HEIGHT_KEY)) {
            itemData.height = item.optInt(HEIGHT_KEY)
        }
        if (item.has(PADDING_KEY)) {
            itemData.padding = item.optString(PADDING_KEY)
        }

        // Items with any other type, or with no type, stop here and keep only the common layout
        // values.
        if (itemData.type == (BorderedPanelData.BorderedPanelItemType.ITEM.value)) {
            if (item.has(IS_HEADER_KEY)) {
                itemData.isHeader = item.optBoolean(IS_HEADER_KEY)
            }
            if (item.has(WIDTH_KEY)) {
                itemData.width = item.optInt(WIDTH_KEY)
            }

            // An icon is built whenever an icon object exists, even an empty one, and its width
            // stays a string, unlike the item's integer width.
            val iconData = item.optJSONObject(ICON_KEY)
            if (iconData != null) {
                itemData.icon = BorderedPanelData.BorderedPanelItemData.Icon(
                    name = iconData.optString(ICON_NAME_KEY),
                    color = iconData.optString(COLOR_KEY),
                    width = iconData.optString(WIDTH_KEY),
                )
            }

            val titleData = item.optJSONObject(TITLE_KEY)
            // isNull is true both for a missing text key and for an explicit JSON null, so a title
            // without text is dropped rather than built.
            if (titleData != null && !titleData.isNull(TEXT_KEY)) {
                itemData.title = BorderedPanelData.BorderedPanelItemData.Title(
                    text = titleData.optString(TEXT_KEY),
                    params = titleData.optString(PARAMS_KEY)
                )
            }

            val subtitleData = item.optJSONObject(SUBTITLE_KEY)
            // Uses the same text rule as title. relativeWidth comes from optDouble, which yields
            // NaN when widthRelativeToScreen is missing or not numeric.
            if (subtitleData != null && !subtitleData.isNull(TEXT_KEY)) {
                itemData.subtitle = BorderedPanelData.BorderedPanelItemData.Subtitle(
                    text = subtitleData.optString(TEXT_KEY),
                    params = subtitleData.optString(PARAMS_KEY),
                    textAlignment = subtitleData.optString(TEXT_ALIGNMENT_KEY),
                    textColor = subtitleData.optString(TEXT_COLOR_KEY),
                    relativeWidth = subtitleData.optDouble(WIDTH_RELATIVE_TO_SCREEN_KEY)
                )
            }

            // The links are parsed by ScreenParser.parseLinks with both extra arguments null. When
            // links is absent or not an array, the chain short-circuits and links is null.
            val detailsData = item.optJSONObject(DETAILS_KEY)
            if (detailsData != null && !detailsData.isNull(TEXT_KEY)) {
                itemData.details = BorderedPanelData.BorderedPanelItemData.Details(
                    text = detailsData.optString(TEXT_KEY),
                    params = detailsData.optString(PARAMS_KEY),
                    textAlignment = detailsData.optString(TEXT_ALIGNMENT_KEY),
                    textColor = detailsData.optString(TEXT_COLOR_KEY),
                    links = detailsData.optJSONArray(LINKS_KEY)?.asJsonObjectList()?.let {
                        ScreenParser.parseLinks(it, null, null)
                    }
                )

            }
        }

        return itemData
    }
}
