package com.gardafen.members.sdk.data

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * A file encoded in base64.
 */
@StabilityInferred(parameters = 0)
class Base64File(
    val filename: String,
    val base64Content: String,
    rawData: JSONObject,
) {
    /**
     * The raw JSON data.
     */
    val rawData: JSONObject = rawData

    /**
     * Text after the last dot, without the dot; empty when the name has no dot, so "report.tar.gz"
     * gives "gz" and "README" gives "".
     */
    val extension: String = filename.substringAfterLast(".", "")

    companion object JsonDeserializer : JsonDeserializable<Base64File> {
        private const val KEY_FILENAME = "filename"
        private const val KEY_BASE64_CONTENT = "base64_content"

        /**
         * Parsing a Base64File from a JSON object.
         *
         * @param rawData to parse into a Base64File object.
         * @return a Base64File.
         */
        @JvmStatic
        override fun fromJson(rawData: JSONObject): Base64File {
            // getString throws JSONException when either key is missing, so a file without a name
            // or content fails to parse.
            return Base64File(
                filename = rawData.getString(KEY_FILENAME),
                base64Content = rawData.getString(KEY_BASE64_CONTENT),
                rawData = rawData,
            )
        }
    }
}
