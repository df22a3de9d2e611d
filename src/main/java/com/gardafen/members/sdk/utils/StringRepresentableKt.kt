/*
 * Lists the string value of every constant of an enum implementing StringRepresentable, in
 * declaration order.
 */
@file:JvmName("StringRepresentableKt")

package com.gardafen.members.sdk.utils

inline fun <reified T> stringRepresentableValues(): Array<String> where T : Enum<T>,
                                                                        T : StringRepresentable =
  enumValues<T>().map { it.string }.toTypedArray()
