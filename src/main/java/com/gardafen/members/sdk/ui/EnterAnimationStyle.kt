/*
 * Lists the enter animation styles, each tied to a hyphenated string. The companion EnumFactory is
 * parameterised with this enum class.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class EnterAnimationStyle(override val string: String) : StringRepresentable {

    SLIDE_FROM_BOTTOM("slide-from-bottom"),
    SLIDE_FROM_TOP("slide-from-top"),
    FADE_IN("fade-in"),
    NONE("none");

    companion object Factory : EnumFactory<EnterAnimationStyle>(EnterAnimationStyle::class)

}
