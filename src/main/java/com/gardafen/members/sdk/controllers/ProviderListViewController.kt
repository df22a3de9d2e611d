/*
 * Shows a list of providers. Rows are built from the cell_data object of each entry in
 * recentDataArray, and tapping a row opens a modal profile screen carrying that row's JSON. When
 * the screen starts with REFRESH_STACK, its filter_data is merged into urlRequest.params after the
 * base controller's own start logic has run.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.rows.ProviderTableRowData
import com.gardafen.members.sdk.nav.ScreenActivityType
import com.gardafen.members.sdk.nav.ScreenTransitionDataKey
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import org.json.JSONObject

open class ProviderListViewController : ListViewController() {
    companion object {
        const val NAME = "ProviderListViewController"
    }

    override fun onStart(activityType: ScreenActivityType, map: HashMap<ScreenTransitionDataKey, Any>?) {
        super.onStart(activityType, map)
        // Request params are refreshed only for REFRESH_STACK; every other activity type keeps the
        // params as they were.
        if (activityType == ScreenActivityType.REFRESH_STACK) {
            refreshUrlRequestParams()
        }
    }

    override fun openDetailView(data: JSONObject?) {
        // The tapped row's JSON is passed along as the action's data, so the profile screen
        // receives it unchanged.
        val action = Action().apply {
            type = "modal_screen"
            value = "ConsultationBhProviderProfile"
            this.data = data
        }
        handleAction(action, null)
    }

    override fun setDataRows() {
        // When there is no data array, the method returns without clearing, so any earlier rows
        // stay in place.
        if (recentDataArray == null) return
        // The list is cleared before rebuilding so repeated calls do not duplicate rows.
        tableRows.clear()

        for (i in 0 until recentDataArray.length()) {
            // Entries that are not objects or have no cell_data are skipped, so there can be fewer
            // rows than array entries.
            val rowElt = recentDataArray.optJSONObject(i) ?: continue
            val cellData = rowElt.optJSONObject("cell_data") ?: continue
            // Missing text fields default to an empty string and missing flags default to false.
            val trd = ProviderTableRowData(
                cellData.optString("title", ""),
                cellData.optString("subtitle", ""),
                rowElt,
                this
            ).apply {
                locationSubtitle = cellData.optString("location_subtitle", "")
                availableNow = cellData.optString("available_now", "")
                bhAcceptsVideo = cellData.optBoolean("accepts_video", false)
                bhCanPrescribe = cellData.optBoolean("can_prescribe", false)
                bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist", false)
                bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients", false)
                profileImage = cellData.optString("profile_image", "")
                graySubtitle = cellData.optString("gray_subtitle", "")
                vpcpLabel = cellData.optString("vpcp_label", "")
                vpcpTooltip = cellData.optString("vpcp_tooltip", "")
            }
            tableRows.add(trd)
        }
    }

    override fun hasHeaderSeparator() = false

    // Copies the screen's filter values into the request params; null or empty filters are removed.
    private fun refreshUrlRequestParams() {
        val filterData = Misc.screenDataObject(screenData, "filter_data")
        // The filter object comes from the deserializer registered for JSONObject. If no
        // deserializer is registered, or it returns null, the raw filterData is used instead. If
        // filterData is not a JSONObject, the method returns and params stay unchanged.
        val filters = (filterData as? JSONObject)?.let { filterJson ->
            val deserializable = runCatching {
                JsonDeserializableContainer.jsonDeserializableMap[JSONObject::class]
                    ?: throw IllegalStateException(
                        "No [" + JsonDeserializable::class.simpleName + "] found for class " + JSONObject::class +
                            ". It should be added manually to " +
                            JsonDeserializableContainer::class.qualifiedName + ".jsonDeserializableMap"
                    )
            }.onFailure {
                Logger.TDLogE(JsonDeserializableContainer, it.message)
            }.getOrNull()
            deserializable?.fromJsonOrNull(filterJson) as JSONObject?
        } ?: filterData as? JSONObject ?: return

        val iter = filters.keys()
        val params = urlRequest.params

        while (iter.hasNext()) {
            val key = iter.next()
            val value = filters.optString(key, "")
            // For filters {"a":"x","b":null,"c":""}, a is set to x while b and c are removed. Keys
            // that do not appear in filters are left in params as they are.
            if (!filters.isNull(key) && value.isNotEmpty()) {
                if (params.get(key) != value) {
                    params.put(key, value)
                }
            } else {
                params.remove(key)
            }
        }
    }
}
