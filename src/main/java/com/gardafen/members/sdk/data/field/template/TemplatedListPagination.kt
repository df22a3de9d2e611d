/*
 * Holds the pagination settings of a templated list: a page size plus the names of the container,
 * previous and next buttons and page text, all read from one JSON object by the companion's
 * fromJson.
 */
package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class TemplatedListPagination(
    val perPage: Int,
    val containerName: String,
    val prevButtonName: String,
    val nextButtonName: String,
    val pageTextName: String
) {

    companion object Factory : JsonDeserializable<TemplatedListPagination> {

        private const val CONTAINER_KEY = "container_name"
        private const val PREV_BUTTON_KEY = "previous_button_name"
        private const val NEXT_BUTTON_KEY = "next_button_name"
        private const val PAGE_TEXT_KEY = "page_text_name"
        private const val PER_PAGE_KEY = "per_page"

        /**
         * Every key is read strictly, so a missing key or bad type throws JSONException and
         * nothing is built; perPage gets no range check, so 0 or negatives pass through.
         */
        override fun fromJson(rawData: JSONObject): TemplatedListPagination {
            val perPage = rawData.getInt(PER_PAGE_KEY)
            val containerName = rawData.getString(CONTAINER_KEY)
            val prevButtonName = rawData.getString(PREV_BUTTON_KEY)
            val nextButtonName = rawData.getString(NEXT_BUTTON_KEY)
            val pageTextName = rawData.getString(PAGE_TEXT_KEY)

            return TemplatedListPagination(perPage, containerName, prevButtonName, nextButtonName, pageTextName)
        }
    }
}
