package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.BackgroundStyle
import kotlin.lazy

/**
 * Class for handling style changes for dialogs.
 * This is based on 3 views: shade, dialog and closeButton
 *
 * **shade** is the view containing the opaque backdrop,
 *
 * **dialog** is the view for the dialog itself
 *
 */
class DialogStyler(shade: View, dialog: View, closeButton: View) : IDialogStyler {
    /**
     * The default styler is built eagerly because every style call uses it; the type-specific
     * stylers are created only when their style is first needed.
     */
    private val defaultDialogStyler = DefaultDialogStyler(shade, dialog, closeButton)
    private val dialogStickersheetStyler by lazy {
        DialogStickersheetStyler(shade, dialog, closeButton)
    }
    private val dialogBaseV1Styler by lazy {
        DialogBaseV1Styler(dialog, closeButton)
    }
    private val mapiDialogStyler = MapiDialogStyler(shade, dialog)

    override fun style(dialogData: TDDialog) {

        // combine default dialog styling with custom dialog styling
        defaultDialogStyler.style(dialogData)


        // style based on the type
        when (dialogData.layout?.backgroundStyle) {
            // The order matters: the default styling runs first, the type styler overrides part of
            // it, and the MAPI values are applied last so they win.
            BackgroundStyle.DIALOG_STICKERSHEET -> dialogStickersheetStyler.style(dialogData)
            BackgroundStyle.DIALOG_BASE_V1 -> dialogBaseV1Styler.style(dialogData)
            else -> {
                //no dialog-specific styling needed
            }
        }

        // style from the MAPI data
        mapiDialogStyler.style(dialogData)
    }
}
