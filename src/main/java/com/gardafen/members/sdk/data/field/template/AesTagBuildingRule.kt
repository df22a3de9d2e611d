/*
 * Defines three rule values, each paired with a fixed lowercase string through
 * StringRepresentable, plus a companion factory built from EnumFactory.
 */
package com.gardafen.members.sdk.data.field.template

import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory

enum class AesTagBuildingRule(override val string: String) : StringRepresentable {
    ALL_TAGS("all_tags"),

    OTHER_TAGS("other_tags"),

    CURRENT_TAG("current_tag");

    companion object Factory : EnumFactory<AesTagBuildingRule>(AesTagBuildingRule::class)
}
