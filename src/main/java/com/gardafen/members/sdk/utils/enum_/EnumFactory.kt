package com.gardafen.members.sdk.utils.enum_

import com.gardafen.members.sdk.utils.StringRepresentable
import kotlin.reflect.KClass

/**
 * Base of an enum's companion that finds a constant by its [StringRepresentable.string], exactly
 * or, with ignoreCase, in any letter case.
 */
abstract class EnumFactory<E>(private val kClass: KClass<E>, private val ignoreCase: Boolean = false)
    where E : Enum<E>, E : StringRepresentable {

    /** Throws IllegalArgumentException when no constant has the string. */
    fun fromString(string: String): E =
        fromStringOrNull(string) ?: throw IllegalArgumentException("No ${kClass.simpleName} for \"$string\"")

    fun fromStringOrNull(string: String?): E? =
        kClass.java.enumConstants?.firstOrNull { it.string.equals(string, ignoreCase) }

    fun fromStringOrElse(string: String, default: () -> E): E = fromStringOrNull(string) ?: default()
}
