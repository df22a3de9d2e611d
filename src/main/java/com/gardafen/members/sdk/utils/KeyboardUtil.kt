/*
 * The keyboard counts as open when the window root is more than 200dp taller than the activity
 * root.
 */
@file:JvmName("KeyboardUtil")

package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ActivityBase

fun ActivityBase.isKeyboardOpen(): Boolean {
    return activityRoot.rootView.height - activityRoot.height > DimensionUtils.dpToPx(this, 200f)
}

fun ActivityBase.isKeyboardClosed(): Boolean {
    return !isKeyboardOpen()
}
