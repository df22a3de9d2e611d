/*
 * Lets chat code treat every bubble type alike: it can read or replace a bubble's message, reach
 * the field the bubble was built from, and set the avatar either from a participant or from a
 * named drawable.
 */
package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.message.ChatMessage
import com.gardafen.members.sdk.data.message.ChatParticipant

/**
 * A chat message view: its message, the field it was built from and its sender's avatar.
 */
interface MessagingBubble {
    var chatMessage: ChatMessage

    val viewField: Field

    fun setAvatarImage(participant: ChatParticipant?)

    /**
     * Shows a drawable, named as in the screen data, as the avatar.
     */
    fun setAvatarImage(fileName: String)
}
