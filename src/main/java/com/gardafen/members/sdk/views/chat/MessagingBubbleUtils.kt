/*
 * Helper that joins bubble detail parts with a bullet separator.
 */
package com.gardafen.members.sdk.views.chat

/**
 * Null and empty parts are dropped, so ("Ann", null) gives "Ann" and two missing parts give "".
 */
fun MessagingBubble.formatDetailsText(sender: String?, timestamp: String?): String =
        listOf(sender, timestamp)
                .filter { !it.isNullOrEmpty() }
                .joinToString(" \u2022 ")
