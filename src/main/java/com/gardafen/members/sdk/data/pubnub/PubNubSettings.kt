/*
 * Holds the PubNub connection settings read from one JSON object: auth key, subscribe key, channel
 * name and an optional origin.
 */
package com.gardafen.members.sdk.data.pubnub

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class PubNubSettings constructor(
    val authKey: String,
    val subscriberKey: String,
    val channel: String,
    val origin: String? = null
) {

    companion object Factory : JsonDeserializable<PubNubSettings> {
        /**
         * JvmStatic lets Java call fromJson statically; getString throws JSONException if a
         * required key is missing, while a missing origin becomes null.
         */
        @JvmStatic
        override fun fromJson(rawData: JSONObject): PubNubSettings =
            PubNubSettings(
                authKey = rawData.getString("auth"),
                subscriberKey = rawData.getString("pubnub_subscribe_key"),
                channel = rawData.getString("channel_name"),
                origin = rawData.optString("origin", null)
            )
    }
}
