/*
 * Wraps the optional text of a tooltip, read from a JSON object.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class TooltipData(val text : String?) {

    companion object Factory : JsonDeserializable<TooltipData> {

        private const val TEXT_KEY = "text"

        /**
         * optString gives an empty string rather than null when "text" is absent.
         */
        override fun fromJson(rawData: JSONObject): TooltipData {
            return TooltipData(
                rawData.optString(TEXT_KEY)
            )
        }
    }
}
