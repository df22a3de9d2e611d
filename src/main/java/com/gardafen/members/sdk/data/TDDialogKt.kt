/*
 * Returns the first dialog on the screen with exactly that name, else null.
 */
@file:JvmName("TDDialogKt")

package com.gardafen.members.sdk.data

fun dialogByName(screen: Screen, name: String): TDDialog? {
    screen.dialogs.forEach {
        if (it.name == name) {
            return it
        }
    }
    return null
}
