/*
 * Groups six packed ARGB colors, one per view state; choosing which state applies is left to
 * callers.
 */
package com.gardafen.members.sdk.ui

import androidx.annotation.ColorInt

data class ColorStates(
        @param:ColorInt val default: Int,
        @param:ColorInt val selected: Int,
        @param:ColorInt val focused: Int,
        @param:ColorInt val disabled: Int,
        @param:ColorInt val readOnly: Int,
        @param:ColorInt val error: Int
)
