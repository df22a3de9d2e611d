/*
 * Image view for a check mark that appears with a scale-up animation.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * The check mark a form field shows once its value is validated; [reveal] pops it in.
 */
class DoneIcon(context: Context) : AppCompatImageView(context) {

    fun reveal() {
        // Cancelling first makes a repeated reveal restart from scale 0.
        animate().cancel()
        scaleX = 0f
        scaleY = 0f
        visibility = VISIBLE
        animate().scaleX(1f).scaleY(1f).setDuration(REVEAL_DURATION).start()
    }

    private companion object {
        const val REVEAL_DURATION = 250L
    }
}
