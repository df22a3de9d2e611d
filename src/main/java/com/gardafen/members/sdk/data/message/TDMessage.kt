/*
 * Builds one message thread from a JSON row. The property initializers read the subject, message
 * id, thread count and latest message. The init block then fills the base class's id, viewed and
 * updatedAt, and derives the display date from updatedAt.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.Misc
import org.joda.time.DateTimeZone
import org.json.JSONObject

/**
 * A message thread of the legacy message center list ("threads_list" / "thread_details" rows).
 */
class TDMessage(rawData: JSONObject) : TDMessageBase(rawData) {

    /**
     * Set by the list controller from "thread_title" or "subject".
     */
    @JvmField
    var subject: String = rawData.optString("subject")

    /**
     * "null" for the placeholder row the server sends when there are no messages.
     */
    @JvmField
    val messageID: String = rawData.optString("message_id")

    /**
     * 0 when num_threads is missing.
     */
    @JvmField
    val numThreads: Int = rawData.optInt("num_threads")

    @JvmField
    val latestMessage: String = rawData.optString("latest_message")

    /**
     * updated_at shown in local time as "hh:mm a z 'on' MM/dd/yy"; the raw text when it does not
     * parse.
     */
    @JvmField
    val updatedAtCleanStr: String

    init {
        // The property initializers above run before this block, so messageID has already been
        // read here.
        id = messageID
        // viewed is false when the key is missing.
        viewed = rawData.optBoolean("viewed", false)
        updatedAt = rawData.optString("updated_at")
        // When parsing fails, the elvis falls back to the raw text, and to an empty string when
        // updatedAt is null.
        updatedAtCleanStr = Misc.dateFromPlusRawFormat(updatedAt)
            ?.withZone(DateTimeZone.getDefault())
            ?.toString(Misc.messageCenterFullOutputFormat)
            ?: updatedAt.orEmpty()
    }
}
