/*
 * Builds the rows of a file list screen. getListData reads the "files" array from "screen_data".
 * setDataRows rebuilds tableRows from recentDataArray: each entry is deserialized into a
 * Base64File and wrapped in a FileTableRowData bound to this controller. On the "FilesList"
 * screen, the list title is the screen's own title.
 */
package com.gardafen.members.sdk.controllers

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.data.Base64File
import com.gardafen.members.sdk.data.rows.FileTableRowData
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class FilesListViewController : ListViewController() {
    companion object {
        const val NAME = "FilesListViewController"

        private const val SCREEN_ID = "FilesList"
        private const val KEY_FILES = "files"
    }

    // region overrides
    override fun setDataRows() {
        // Cleared first so repeated calls replace rows instead of appending duplicates.
        tableRows.clear()

        recentDataArray?.let { files ->
            (0 until files.length()).forEach {
                // A non-object element makes getJSONObject throw rather than be skipped.
                val json = files.getJSONObject(it)
                json?.let {
                    // Entries that fail to deserialize produce no row.
                    Base64File.JsonDeserializer.fromJson(it)?.apply {
                        FileTableRowData(this, this@FilesListViewController).also {
                            tableRows.add(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * isEmpty only matters for the base title on other screens.
     */
    override fun listTitle(isEmpty: Boolean): String =
        if (screenData.name == SCREEN_ID) {
            screenData.title
        } else {
            super.listTitle(isEmpty)
        }

    override fun getListData(): JSONArray? {
        // Null when "screen_data" is not a JSONObject or has no "files" array.
        return (screenData.data.get("screen_data") as? JSONObject)?.optJSONArray(
            KEY_FILES
        )
    }
    // endregion
}
