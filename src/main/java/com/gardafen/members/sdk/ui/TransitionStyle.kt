/*
 * Three screen transition styles, each tied to its string form, whose companion object is an
 * EnumFactory for this enum.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class TransitionStyle(override val string: String) : StringRepresentable {

    SLIDE("slide"),
    FADE("fade"),
    NONE("none");

    companion object Factory : EnumFactory<TransitionStyle>(TransitionStyle::class, true)
}
