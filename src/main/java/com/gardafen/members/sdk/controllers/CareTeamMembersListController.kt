/*
 * Lists care team members from recentDataArray and opens a profile detail screen when a row is
 * tapped. setDataRows rebuilds tableRows from each item's cell_data object. A row click builds a
 * "screen" action whose data is the row's raw JSON. removeProfile is the entry point for dropping
 * a row and reloading the table.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.data.rows.TableRowData
import com.gardafen.members.sdk.utils.extensions.asJsonObjectList
import com.gardafen.members.sdk.views.rows.TableRow

internal class CareTeamMembersListController: ListViewController() {

    /**
     * The list data is JSONArray with objects in the format:
     * `{
     * "cell_data": {
     * "title": "ProviderName",
     * "subtitle": "Subtitle",
     * "gray_subtitle": "GraySubtitle",
     * "profile_image": "https://placehold.co/600x400"
     * }
     * }`
     */
    override fun setDataRows() {
        // With no data, the existing rows are left untouched.
        if (recentDataArray == null)
            return

        // Clearing first means a rebuild replaces the rows instead of appending duplicates.
        tableRows.clear()
        for (item in recentDataArray!!.asJsonObjectList()) {
            val cellData = item.optJSONObject(CELL_DATA_KEY)
            // Items without a cell_data object produce no row.
            if (cellData != null) {
                tableRows.add(
                    ProviderTableRowData(
                        cellData.optString(TITLE_KEY),
                        cellData.optString(SUBTITLE_KEY),
                        item,
                        this
                    ).apply {
                        // tableRows.size is read before the add, so rowIndex counts only kept
                        // rows. For example, if the second item lacks cell_data, the third item
                        // gets index 1.
                        this.rowIndex = tableRows.size
                        this.graySubtitle = cellData.optString(GRAY_SUBTITLE_KEY)
                        this.profileImage = cellData.optString(PROFILE_IMAGE_KEY)
                    }
                )
            }
        }
    }

    override fun onListRowClicked(tableRow: TableRow?) {
        super.onListRowClicked(tableRow)

        // The row's rawData becomes the action data for the detail screen. A null row yields null
        // data.
        Action().apply {
            this.type = SCREEN_ACTION_TYPE
            this.value = SCREEN_ACTION_VALUE
            this.data = tableRow?.rowData?.rawData
        }.let {
            handleAction(it, null)
        }
    }

    override fun hasHeaderSeparator(): Boolean {
        return false
    }

    /**
     * CareTeamProfileDetailController calls this after its action succeeds. The row is removed
     * from tableRows before the reload so the rebuilt table no longer shows it.
     */
    fun removeProfile(row: TableRowData) {
        // After the reload, the detail screen named by screenData is popped.
        tableRows.remove(row)
        reloadTable { mainAct.navigationController.popScreen(true, false, screenData.name) }
    }

    companion object {
        const val NAME = "CareTeamMembersListController"
        private const val TITLE_KEY = "title"
        private const val SUBTITLE_KEY = "subtitle"
        private const val GRAY_SUBTITLE_KEY = "gray_subtitle"
        private const val PROFILE_IMAGE_KEY = "profile_image"
        private const val CELL_DATA_KEY = "cell_data"
        private const val SCREEN_ACTION_TYPE = "screen"
        private const val SCREEN_ACTION_VALUE = "CareTeamProfileDetailScreen"
    }
}
