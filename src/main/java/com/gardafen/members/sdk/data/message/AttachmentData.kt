/*
 * Wraps an optional JSON object describing one message attachment and reads its type, URL,
 * description, extension, size, display name and action into properties when constructed.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.utils.ScreenParser
import org.json.JSONObject

/**
 * A null rawObject makes every property null; otherwise a missing string key gives an empty string
 * and a missing fileSize gives 0, the optString and optInt defaults.
 */
data class AttachmentData (private val rawObject: JSONObject?) {

	val type: String? = rawObject?.optString(TYPE_KEY)
	val url: String? = rawObject?.optString(URL_KEY)
	val description: String? = rawObject?.optString(DESCRIPTION_KEY)
    val attachmentExtension: String? = rawObject?.optString(MESSAGE_ATTACHMENT_EXTENSION)
	val fileSizeBytes: Int? = rawObject?.optInt(FILE_SIZE_KEY)
	val displayName: String? = rawObject?.optString(DISPLAY_FILENAME)
	/**
	 * parseAction gets null both when rawObject is null and when it has no action object.
	 */
	val action: Action? = ScreenParser.parseAction(rawObject?.optJSONObject(ACTION_KEY))

    companion object {

        const val ATTACHMENTS_KEY = "attachments"
		const val SINGLE_ATTACHMENT_KEY = "attachment"

		const val TYPE_KEY = "type"
		const val URL_KEY = "url"
		const val DESCRIPTION_KEY = "description"
		const val FILE_SIZE_KEY = "fileSize"
		const val MESSAGE_ATTACHMENT_EXTENSION = "messageAttachmentExtension"
		const val ACTION_KEY = "action"
		const val DISPLAY_FILENAME = "displayFilename"

		/**
		 * values for [TYPE_KEY]
		 */
		const val ATTACHMENT_TYPE_IMAGE = "preview"
		const val ATTACHMENT_TYPE_DOCUMENT = "document"
	}
}
