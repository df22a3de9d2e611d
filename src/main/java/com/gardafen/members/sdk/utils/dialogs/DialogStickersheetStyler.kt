package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.setMargins
import androidx.core.view.setPadding
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDDialog

/**
 * Styling for dialogs with the stickersheet background style: no shade, no padding or
 * margins, anchored to the bottom and without a close button.
 *
 * **shade** is the view containing the opaque backdrop,
 *
 * **dialog** is the view for the dialog itself
 *
 */
internal class DialogStickersheetStyler(
    private val shade: View,
    private val dialog: View,
    private val closeButton: View
) : IDialogStyler {

    override fun style(dialogData: TDDialog) {
        // shade
        shade.visibility = View.GONE

        // container
        dialog.apply {
            // Padding and margins are zeroed so the sheet spans the full width at the bottom edge.
            setPadding(0)
            setBackgroundResource(R.drawable.td_dialog_background_stickersheet)

            // This cast requires a FrameLayout parent, as in the default styler.
            val params = this.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.BOTTOM
            // This clears the 16dp side margins the default styler applied.
            params.setMargins(0)
            this.layoutParams = params
        }

        closeButton.visibility = View.GONE
    }
}
