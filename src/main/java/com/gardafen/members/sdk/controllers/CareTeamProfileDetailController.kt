/*
 * Configures a care team profile detail screen. Before display, it merges the request parameters
 * into each pushAlert action and fills in the provider name. After a successful action, it asks
 * the list controller in the navigation stack to remove the selected row.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.Screen

internal class CareTeamProfileDetailController : DetailViewController() {

    override fun setupScreenWithData(screen: Screen) {
        super.setupScreenWithData(screen)

        // update push alert message with provider name
        screen.fields.filter {
            // Only fields whose action type is "pushAlert" are updated.
            it?.action?.type == PUSH_ALERT_ACTION_TYPE
        }.forEach { field ->
            val data = field.action.data

            // Every request parameter except "value" is copied into the action data, and it
            // overwrites any existing key.
            for((key, value) in urlRequest.params) {
                if (key == "value") continue
                data.put(key, value)
            }

            val messageText = data.optString(MESSAGE_TEXT_KEY)
            val providerName = data.optString(PROVIDER_NAME_KEY)
            // The placeholder is replaced only when both strings are non-blank. For example,
            // "Message {{provider_name}}" with provider_name "Provider A" becomes "Message
            // Provider A".
            if (!messageText.isNullOrBlank() && providerName.isNullOrBlank().not()) {
                data.put(MESSAGE_TEXT_KEY, messageText.replace("{{provider_name}}", providerName))
            }
        }
    }

    override fun actionSuccessCompletion(responseHandler: URLResponse) {
        super.actionSuccessCompletion(responseHandler)

        navigationController.controllers.filter {
            it is CareTeamMembersListController
        }.forEach {
            val controller = it as CareTeamMembersListController
            controller.removeProfile(controller.selectedRow.rowData)
            // The return ends the function after the first matching controller, so only that one
            // removes its selected row.
            return
        }
    }

    companion object {
        const val NAME = "CareTeamProfileDetailController"
        private const val MESSAGE_TEXT_KEY = "message_text"
        private const val PROVIDER_NAME_KEY = "provider_name"
        private const val PUSH_ALERT_ACTION_TYPE = "pushAlert"
    }
}
