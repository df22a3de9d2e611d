/*
 * Tracks the state of a live-agent chat session and the dialog shown when the user leaves that
 * chat. The screen, field-map and JSONObject overloads of updateLiveSessionStatus all reduce their
 * input to one JSON object and hand it to the JSONObject version. That version records the status
 * and the closeDialog object, then fires the callback. The derived flags and
 * showLiveChatExitAlertView only read that stored state, and the alert is shown through
 * MainActivity.
 */
package com.gardafen.members.sdk.controllers.healthassistant

import androidx.compose.runtime.internal.StabilityInferred
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class LiveAgentHandler(private val mainActivity: MainActivity, private val onLiveAgentStatusChanged: () -> Unit) {

    /**
     * Set only by updateLiveSessionStatus. Any value other than NOT_REQUESTED counts as a created
     * session.
     */
    var liveAgentStatus = LiveAgentStatus.NOT_REQUESTED
        private set

    /**
     * Holds the closeDialog object from the last accepted update. It is null when that value is
     * not a JSON object, because optJSONObject returns null.
     */
    var screenExitDialogData: JSONObject? = null
        private set

    val isLiveSessionCreated
        get() = liveAgentStatus != LiveAgentStatus.NOT_REQUESTED

    /**
     * True only when dialog data is stored and the status is waiting or active.
     */
    val canShowCloseSessionDialog
        get() = screenExitDialogData != null && isLiveSessionCreated

    /**
     * A missing or non-object "screen_data" becomes an empty object, which the JSONObject overload
     * ignores, so the state stays unchanged.
     */
    fun updateLiveSessionStatus(screen: Screen) {
        updateLiveSessionStatus(
            screen.data["screen_data"] as? JSONObject ?: JSONObject()
        )
    }

    /**
     * Same fallback as the Screen overload, but the data is read from "field_data".
     */
    fun updateLiveSessionStatus(hashData: HashMap<String, Any>) {
        updateLiveSessionStatus(
            hashData["field_data"] as? JSONObject
                ?: JSONObject()
        )
    }

    fun updateLiveSessionStatus(data: JSONObject) {
        // Both keys must be present. A payload with only one of them keeps the previous status and
        // dialog and fires no callback.
        if (!data.has(CLOSE_DIALOG_KEY) || !data.has(LIVE_AGENT_STATUS_KEY)) {
            return
        }

        // An unrecognised status maps to NOT_REQUESTED. For example, "is_waiting" gives
        // IS_WAITING, while "ended" gives NOT_REQUESTED and so reports no session.
        liveAgentStatus =
            LiveAgentStatus.toEnum(data.optString(LIVE_AGENT_STATUS_KEY) ?: "")
        screenExitDialogData = data.optJSONObject(CLOSE_DIALOG_KEY)

        // Runs after both fields are assigned, so the listener sees a consistent status and
        // dialog.
        onLiveAgentStatusChanged.invoke()
    }

    /**
     * Returns null and shows nothing when no dialog data is stored. Otherwise it returns whatever
     * showAlertView returns.
     */
    fun showLiveChatExitAlertView(color: String?, acceptActionListener: ClickActionListener) =
        screenExitDialogData?.let {
            val dialogTitle = it.optString("title") ?: ""
            val dialogMessage = it.optString("message") ?: ""
            val buttonOptCancelTitle = it.optString("buttonCancel") ?: ""
            val dialogImageURL = it.optString("image")

            // The accept button is the only Field passed; the cancel button is given just as a
            // title string.
            val buttonAccept = Field().apply {
                title = it.optString("buttonOk") ?: ""
                this.color = color
                clickActionListener = acceptActionListener
            }
            mainActivity.showAlertView(
                dialogTitle,
                null,
                dialogMessage,
                buttonOptCancelTitle,
                dialogImageURL,
                listOf(buttonAccept),
                false,
                null
            )
        }

    enum class LiveAgentStatus(val str: String) {
        NOT_REQUESTED("not_requested"),
        IS_WAITING("is_waiting"),
        IS_ACTIVE("is_active");

        companion object {
            /**
             * Matches the exact wire string and falls back to NOT_REQUESTED for anything else.
             */
            fun toEnum(str: String) = values().find { it.str == str } ?: NOT_REQUESTED
        }
    }

    companion object {
        private const val LIVE_AGENT_STATUS_KEY = "liveAgentStatus"
        private const val CLOSE_DIALOG_KEY = "closeDialog"
    }
}
