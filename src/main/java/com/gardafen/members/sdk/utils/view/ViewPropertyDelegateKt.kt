/*
 * Gives a short way to create a ViewPropertyDelegate for View properties declared with "by
 * invalidatable(...)".
 */
@file:JvmName("ViewPropertyDelegateKt")

package com.gardafen.members.sdk.utils.view

import android.view.View
import kotlin.properties.ReadWriteProperty

fun <T> invalidatable(value: T, onSet: ((T) -> Unit)? = null): ReadWriteProperty<View, T> = ViewPropertyDelegate(value, onSet)
