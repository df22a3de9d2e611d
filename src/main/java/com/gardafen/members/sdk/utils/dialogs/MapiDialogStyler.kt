package com.gardafen.members.sdk.utils.dialogs

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.AlignYParent
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.setCornerRadius
import com.gardafen.members.sdk.utils.extensions.setMargins
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.ui.NumberUtils

/**
 * Applies the styling values provided in the dialog's MAPI data.
 *
 * **shade** is the view containing the opaque backdrop,
 *
 * **dialog** is the view for the dialog itself
 *
 */
internal class MapiDialogStyler(
    private val shade: View,
    private val dialog: View
) : IDialogStyler {
    /**
     * Style the dialog based on the data provided from MAPI.
     */
    override fun style(dialogData: TDDialog) {
        // Only values present in the data are applied; a null field leaves what earlier stylers
        // set.
        dialogData.run {
            // get shade color
            dialogData.shadeColor?.let { shadeString ->
                val parsedColor = ColorUtils.colorForColorString(dialog.context, shadeString)
                shade.setBackgroundColor(parsedColor)
            }

            // These params are read before the height branch, which writes to dialog.layoutParams
            // directly; they are assigned back at the end.
            val containerParams = dialog.layoutParams as FrameLayout.LayoutParams
            layout?.let { layoutConstraints ->
                layoutConstraints.height?.let { size ->
                    when (size.type) {
                        SizeType.CONTENT -> {
                            dialog.minimumHeight = 0
                        }
                        SizeType.DP -> {
                            // Clearing the minimum height lets a small DP height take effect, for
                            // example a value of 200 becomes 200dp converted to pixels.
                            dialog.minimumHeight = 0
                            dialog.layoutParams.height = NumberUtils.dpFloatToPxInt(size.value)
                        }
                        else -> {
                            // No-op
                        }
                    }
                }

                // get dialog background color
                layoutConstraints.backgroundColor?.let { bgColorString ->
                    dialog.setBackgroundColor(ColorUtils.colorForColorString(dialog.context, bgColorString))
                }

                // elevation
                layoutConstraints.elevation?.let { elevation ->
                    dialog.elevation = NumberUtils.dpToPx(elevation)
                }

                // inner padding
                layoutConstraints.innerPadding?.apply {
                    // The inner padding replaces the padding from the default or type styler.
                    dialog.setPadding(this)
                }

                // style for rounded corners
                dialog.setCornerRadius(layoutConstraints)
            }

            layout?.alignYParent?.apply {
                when (this) {
                    // Vertical alignment overrides the gravity chosen earlier, including the
                    // bottom anchoring of the stickersheet.
                    AlignYParent.TOP -> containerParams.gravity = Gravity.TOP
                    AlignYParent.CENTER -> containerParams.gravity = Gravity.CENTER
                    AlignYParent.BOTTOM -> containerParams.gravity = Gravity.BOTTOM
                }
            }

            // set padding
            padding?.let {
                // The data's padding value sets the container's outer margins, not its inner
                // padding.
                containerParams.setMargins(it)
            }

            // The params are assigned back so the view picks up the gravity and margin changes.
            dialog.layoutParams = containerParams
        }
    }
}
