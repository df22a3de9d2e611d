/*
 * Names the color slots a palette can define, each with the camelCase string used as its property
 * key, and gives the enum a companion Factory built from EnumFactory.
 */
package com.gardafen.members.sdk.data.palette

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

/**
 * TDPalette looks up a color using string as the key in its properties map, so changing a string
 * changes which stored color is found, and an unmatched key falls back to the error color.
 */
enum class PaletteValues(override val string: String) : StringRepresentable {
    PRIMARY("primary"),
    SECONDARY("secondary"),
    TERTIARY("tertiary"),
    BACKGROUND("background"),
    SELECTED_BACKGROUND("selectedBackground"),
    BORDER("border"),
    SELECTED_BORDER("selectedBorder"),
    TIMESTAMP("timestamp"),
    TEXT("text"),
    ACTION_TEXT("actionText"),
    ACTION_DISABLE_TEXT("actionDisableText"),
    SEPARATOR("separator"),
    ACTIVE("active"),
    DISABLED("disabled"),
    DEFAULT("default"),
    OUTLINE("outline"),
    TEXT_INPUT("textInput"),
    TEXT_INPUT_OUTLINE("textInputOutline"),
    AVATAR_BACKGROUND("avatarBackground"),
    AVATAR_TEXT("avatarText"),
    FAST_SCROLL("fastScroll"),
    ARROW("arrow"),
    NEW_MESSAGE("newMessage");

    /**
     * Factory receives the enum's KClass; what its lookups do is decided by EnumFactory.
     */
    companion object Factory : EnumFactory<PaletteValues>(PaletteValues::class)
}
