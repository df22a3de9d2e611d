/*
 * Fills a detail screen's fields from the "detail_data" object nested under "screen_data", before
 * the base setup renders them. Each field is looked up by its name. A field with a missing or
 * blank value gets the ignore option. Any other field takes the value in a way that depends on its
 * type: text-label containers use it as text and, when flagged as a link, as a single link; web
 * images use it as the image and may gain a border; plain text fields use it as the title. All
 * edits change the field objects in place. If "screen_data" or "detail_data" is absent, no field
 * is touched.
 */
package com.gardafen.members.sdk.controllers

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.views.FormTextLabelContainer
import org.json.JSONObject

@StabilityInferred(parameters = 0)
open class DetailViewController : BaseViewController() {
    companion object {
        const val NAME = "DetailViewController"

        private const val DETAIL_DATA_KEY = "detail_data"
        private const val AVAILABLE_NOW_KEY = "available_now"
    }

    override fun setupScreenWithData(screen: Screen) {
        (screen.data.get("screen_data") as? JSONObject)?.optJSONObject(
            DETAIL_DATA_KEY
        )?.let { detailData ->
            screen.fields.forEach { field ->
                val fieldOptions = field.params

                // Missing and blank values both take the ignore branch. Removing the option
                // otherwise clears any ignore flag the field already carried.
                detailData.optString(field.name).let { data ->
                    if (data.isNullOrBlank()) {
                        fieldOptions.add("TDFieldOptionIgnore")
                    } else {
                        fieldOptions.remove("TDFieldOptionIgnore")

                        when (field.type) {
                            FormTextLabelContainer.TYPE -> {
                                field.text = data

                                if (fieldOptions.contains("TDFieldOptionIsLink")) {
                                    field.links.apply {
                                        // Cleared first so the field ends with exactly one link,
                                        // whose visible string and url are both the value.
                                        clear()

                                        add(
                                            Link().apply {
                                                string = data
                                                url = data
                                                this.field = field
                                            }
                                        )
                                    }
                                }
                            }
                            "webImage" -> {
                                field.image = data

                                // Only the key's presence is checked, so "available_now": false
                                // still adds the green 4-point border.
                                if (detailData.has(AVAILABLE_NOW_KEY)) {
                                    // A layout is created on demand so the border can be set on
                                    // fields that had none.
                                    if (field.layout == null) {
                                        field.layout = Layout()
                                    }

                                    field.layout?.borderThickness = 4f
                                    field.layout?.borderColor =
                                        ColorUtils.colorForColorString(activity, "green")
                                }
                            }
                            "text" -> {
                                field.title = data
                            }
                        }
                    }
                }
            }
        }
        // Runs last so the base setup sees the values and ignore flags written above.
        super.setupScreenWithData(screen)
    }
}
