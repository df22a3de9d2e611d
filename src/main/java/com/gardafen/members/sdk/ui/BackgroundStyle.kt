/*
 * Pairs each background style with its hyphenated string name, so names can be converted back.
 */
package com.gardafen.members.sdk.ui

/**
 * Background styling values.
 */
enum class BackgroundStyle(val value: String) {
    DIALOG_STICKERSHEET("dialog-stickersheet"),
    DIALOG_BASE_V1("dialog-base-v1"),
    DASHED_BORDER("dashed-border"),
    DASHED_LINE_VERTICAL("dashed-line-vertical"),
    DASHED_LINE_HORIZONTAL("dashed-line-horizontal"),
    DROP_SHADOW("drop-shadow");

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings return null.
         */
        @JvmStatic fun fromValue(value: String) = values().find { it.value == value }
    }
}
