/*
 * Receives PubNub subscribe events, logs each one through the debug logger, and forwards only
 * regular message payloads to subclasses. The message callback logs channel, publisher and content
 * on the calling thread. It then posts to a main-looper handler, which reads the payload as a
 * string and calls handleSynchronizedMessage, so subclasses see messages one at a time on the UI
 * thread. Every other event type is only logged, and subclasses may override those handlers.
 */
package com.gardafen.members.sdk.utils.pubnub

import android.os.Handler
import android.os.Looper
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.objects_api.channel.PNChannelMetadataResult
import com.pubnub.api.models.consumer.objects_api.membership.PNMembershipResult
import com.pubnub.api.models.consumer.objects_api.uuid.PNUUIDMetadataResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.files.PNFileEventResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.gardafen.members.sdk.utils.Logger

/**
 * Base implementation of PubNub listener, which posts the handling of new messages to the UI Thread.
 */
abstract class BasePubNubListener : SubscribeCallback() {

    /**
     * Bound to the main looper, so posted blocks run on the UI thread in the order they were
     * posted.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    override fun status(pubnub: PubNub, pnStatus: PNStatus) {
        uiLog("Status callback: $pnStatus")
    }

    /**
     * Final, so subclasses cannot skip the hop to the main thread and can handle content only
     * through handleSynchronizedMessage.
     */
    final override fun message(pubnub: PubNub, pnMessageResult: PNMessageResult) {
        uiLog("Message channel: ${pnMessageResult.channel}")
        uiLog("Message publisher: ${pnMessageResult.publisher}")
        uiLog("Message content: ${pnMessageResult.message}")

        uiHandler.post {
            val stringMessage = pnMessageResult.message.asString
            handleSynchronizedMessage(stringMessage)
        }
    }

    /**
     * Called on the main thread with the raw string payload, one message at a time.
     */
    abstract fun handleSynchronizedMessage(message: String)

    override fun presence(pubnub: PubNub, pnPresenceEventResult: PNPresenceEventResult) {
        uiLog("Presence channel: ${pnPresenceEventResult.channel}")
        uiLog("Presence event: ${pnPresenceEventResult.event}")
        uiLog("Presence uuid: ${pnPresenceEventResult.uuid}")
    }

    override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        uiLog("Signal callback: $pnSignalResult")
    }

    override fun uuid(pubnub: PubNub, pnUUIDMetadataResult: PNUUIDMetadataResult) {
        uiLog("uuid callback: $pnUUIDMetadataResult")
    }

    override fun channel(pubnub: PubNub, pnChannelMetadataResult: PNChannelMetadataResult) {
        uiLog("UUid callback: $pnChannelMetadataResult")
    }

    override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        uiLog("Membership callback: $pnMembershipResult")
    }

    override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        uiLog("Message action callback: $pnMessageActionResult")
    }

    override fun file(pubnub: PubNub, pnFileEventResult: PNFileEventResult) {
        uiLog("File callback: $pnFileEventResult")
    }

    companion object {

        /**
         * Shared by every callback, and it adds the same fixed prefix to each logged line.
         */
        private fun uiLog(message: String) {
            Logger.TDLogD(this,"Status callback: $message")
        }
    }
}
