/*
 * The radii are getters, so each read converts dp to pixels again through NumberUtils.dpToPx.
 */
package com.gardafen.members.sdk.ui

import com.gardafen.ui.NumberUtils

/**
 * Shared styling values.
 */
object Styling {

    /**
     * Dimensions in pixels.
     */
    object Dimen {
        val CTA_BORDER_RADIUS: Float get() = NumberUtils.dpToPx(8f)
        val INPUT_FIELD_BORDER_RADIUS: Float get() = NumberUtils.dpToPx(4f)
    }
}
