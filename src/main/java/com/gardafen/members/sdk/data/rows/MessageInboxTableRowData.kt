/*
 * Adapts a TDMessageV2 into a table row, passing its title, its subtitle wrapped in a
 * SpannableStringBuilder, its rawData and a true flag to TableRowData.
 */
package com.gardafen.members.sdk.data.rows

import android.text.SpannableStringBuilder
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.message.TDMessageV2
import com.gardafen.members.sdk.utils.colormanager.ColorManager

/**
 * rowPosition and colorManager are never passed to the parent, but as data class properties they
 * still count in equals and copy.
 */
data class MessageInboxTableRowData(
    val tdMessageV2: TDMessageV2,
    val controller: BaseViewController,
    val rowPosition: Int? = null,
    val colorManager: ColorManager,
) : TableRowData(
    tdMessageV2.title,
    SpannableStringBuilder(tdMessageV2.subtitle),
    null,
    tdMessageV2.rawData,
    true,
    controller,
)
