package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.ui.NumberUtils

/**
 * Styling for dialogs with the base v1 background style: horizontal padding only and
 * no close button.
 *
 * **dialog** is the view for the dialog itself
 *
 */
internal class DialogBaseV1Styler(
    private val dialog: View,
    private val closeButton: View
) : IDialogStyler {

    override fun style(dialogData: TDDialog) {
        // container
        val presetPadding = NumberUtils.dpToPx(8)
        dialog.apply {
            // Vertical padding is removed, and the horizontal 8dp replaces the padding set by the
            // default styler.
            setPadding(presetPadding, 0, presetPadding, 0)
        }

        // The close button is hidden again after the default styler made it visible.
        closeButton.visibility = View.GONE
    }
}
