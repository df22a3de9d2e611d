package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.utils.withAlpha
import com.gardafen.ui.NumberUtils

/**
 * Applies the default dialog styling: a tinted shade, a centered wrap-content container
 * and a visible close button.
 *
 * **shade** is the view containing the opaque backdrop,
 *
 * **dialog** is the view for the dialog itself
 *
 */
internal class DefaultDialogStyler(
    private val shade: View,
    private val dialog: View,
    private val closeButton: View
) : IDialogStyler {

    override fun style(dialogData: TDDialog) {

        // shade
        shade.visibility = View.VISIBLE
        // A grey backdrop at 70% alpha; MapiDialogStyler may replace it afterwards when the data
        // carries a shade color.
        shade.setBackgroundColor(0xFF565757.toInt().withAlpha(0.7f))

        // container
        val presetPadding = NumberUtils.dpToPx(8)
        dialog.apply {
            // The bottom padding is larger than the other sides: 8dp on three sides and 20dp at
            // the bottom.
            setPadding(presetPadding, presetPadding, presetPadding, NumberUtils.dpToPx(20))
            setBackgroundResource(R.drawable.td_dialog_background)
            // These resets undo any height, elevation and outline left on the reused view by an
            // earlier styling pass.
            minimumHeight = 0
            elevation = 0F
            clipToOutline = false
            outlineProvider = null

            // The cast assumes the dialog sits inside a FrameLayout and throws otherwise.
            val params = this.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.CENTER
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val margins = NumberUtils.dpToPx(16)
            // Only the horizontal margins are set, 16dp each, so the centered dialog keeps a gap
            // from the screen edges.
            params.setMargins(margins, 0, margins, 0)
            this.layoutParams = params
        }

        closeButton.visibility = View.VISIBLE
    }
}
