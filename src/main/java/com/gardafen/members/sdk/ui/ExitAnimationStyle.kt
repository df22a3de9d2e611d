/*
 * Lists the exit animation styles, each tied to a hyphenated string. The companion EnumFactory is
 * built for this enum class.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class ExitAnimationStyle(override val string: String) : StringRepresentable {

    SLIDE_TO_BOTTOM("slide-to-bottom"),
    SLIDE_TO_TOP("slide-to-top"),
    FADE_OUT("fade-out"),
    NONE("none");

    companion object Factory : EnumFactory<ExitAnimationStyle>(ExitAnimationStyle::class)

}
