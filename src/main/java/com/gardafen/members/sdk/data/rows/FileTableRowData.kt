/*
 * Adapts a Base64File into a table row, with its filename as title, an empty second text and its
 * rawData passed through.
 */
package com.gardafen.members.sdk.data.rows

import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Base64File

class FileTableRowData(
    val file: Base64File,
    controller: BaseViewController,
) : TableRowData(
    file.filename,
    "", file.rawData, controller
)
