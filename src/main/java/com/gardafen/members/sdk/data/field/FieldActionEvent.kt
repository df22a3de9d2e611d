package com.gardafen.members.sdk.data.field

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import kotlin.jvm.JvmField
import org.json.JSONObject

/**
 * Stores information about a field action event.
 */
data class FieldActionEvent(
    /** The event type, one of the constants declared in the [FieldActionEvent] class. */
    val type: String,
    /**
     * The string which further describes the field action. For example, the [value] can represent the
     * result of an API call: "success" or "failure".
     */
    val value: String? = null
) {
    companion object Factory : JsonDeserializable<FieldActionEvent?> {
        private const val TYPE_KEY = "type"
        private const val VALUE_KEY = "value"

        /**
         * These are the literal type strings compared against incoming JSON, so renaming one
         * breaks matching with the server payload.
         */
        const val ON_CLICK = "onClick"
        const val ON_CAROUSEL_PAGE_SWITCHED = "carouselPageSwitched"
        const val ON_MARKED_SELECTED = "onMarkerSelect"
        const val ON_ITEM_SELECT = "onItemSelect"
        const val ON_API_CALL = "apiCall"
        const val UNKNOWN = "unknown"

        /** Field action event used when the user clicks a button. */
        @JvmField val ON_CLICK_EVENT = FieldActionEvent(ON_CLICK)
        /** Field action event used when a form API call performed by SDK succeeds. */
        @JvmField val ON_API_CALL_SUCCESS_EVENT = FieldActionEvent(ON_API_CALL, "success")
        /** Field action event used when a form API call performed by SDK fails. */
        @JvmField val ON_API_CALL_FAILURE_EVENT = FieldActionEvent(ON_API_CALL, "failure")
        override fun fromJson(rawData: JSONObject): FieldActionEvent {
            return FieldActionEvent(
                type = rawData.optString(TYPE_KEY, UNKNOWN),
                value = rawData.opt(VALUE_KEY) as? String
            )
        }
    }
}
