/*
 * Builds a message room's permission settings from JSON, where each flag arrives as an integer and
 * only the value 1 counts as true. Absent flags allow writing, the photo library and the camera,
 * and keep input visible. The file-type list stays null unless an array is present.
 */
package com.gardafen.members.sdk.data.message

import com.gardafen.members.sdk.utils.json.JsonDeserializable
import org.json.JSONObject

data class MessageRoomConfig(
        val isWritingAllowed: Boolean,
        val isPhotoLibraryAllowed: Boolean,
        val isCameraAllowed: Boolean,
        val isInputHidden: Boolean,
        val allowedFileTypes: List<String>?
) {
    companion object Factory : JsonDeserializable<MessageRoomConfig> {

        const val CONFIGURATION_KEY = "configuration"
        private const val ALLOW_WRITING_KEY = "allow_writing"
        private const val ALLOW_PHOTO_LIBRARY_KEY = "allow_photo_library"
        private const val ALLOW_CAMERA_KEY = "allow_camera"
        private const val IS_INPUT_HIDDEN_KEY = "is_input_hidden"
        private const val ALLOW_FILE_TYPES_KEY = "allow_file_types"

        override fun fromJson(rawData: JSONObject): MessageRoomConfig =
                with(rawData) {
                    MessageRoomConfig(
                            isWritingAllowed = (optInt(ALLOW_WRITING_KEY, 1) == 1),
                            isPhotoLibraryAllowed = (optInt(ALLOW_PHOTO_LIBRARY_KEY, 1) == 1),
                            isCameraAllowed = (optInt(ALLOW_CAMERA_KEY, 1) == 1),
                            isInputHidden = (optInt(IS_INPUT_HIDDEN_KEY, 0) == 1),
                            allowedFileTypes = optJSONArray(ALLOW_FILE_TYPES_KEY)?.let { jsonArray ->
                                (0 until jsonArray.length()).mapNotNull { index ->
                                    when (val value = jsonArray.opt(index)) {
                                        is String -> value
                                        is Any -> value.toString()
                                        else -> null
                                    }
                                }
                            }
                    )
                }
    }
}
