package com.gardafen.members.sdk.utils

import android.view.View
import com.gardafen.members.sdk.MainActivity

/**
 * Keeps the message center's unread count and shows it on the new-message indicators: the dot on
 * the navigation bar's menu button and the badge on the menu's Messages button.
 */
class MCIndicatorsHelper(private val mainActivity: MainActivity) {

    var currentUnreadMessages: Int = 0
        private set

    val isNewMessageIndicatorShowing: Boolean
        get() = currentUnreadMessages > 0

    fun updateUnreadMessages(unreadMessages: Int) {
        currentUnreadMessages = unreadMessages.coerceAtLeast(0)
        mainActivity.runOnUiThread { showIndicators() }
    }

    fun resetMessageIndicators() {
        updateUnreadMessages(0)
    }

    private fun showIndicators() {
        val visibility = if (isNewMessageIndicatorShowing) View.VISIBLE else View.GONE
        mainActivity.navigationController?.menuButtonNewMessagesIndicator?.visibility = visibility
        mainActivity.menuHandler?.newMessagesLabel?.let { label ->
            label.text = currentUnreadMessages.toString()
            label.visibility = visibility
        }
    }
}
