package com.gardafen.members.sdk.utils.dialogs

import com.gardafen.members.sdk.data.TDDialog

/**
 * Implementations change the views in place, so calling them one after another layers their
 * results.
 */
interface IDialogStyler {
    /**
     * Style the dialog based on the data provided.
     */
    fun style(dialogData: TDDialog)
}
