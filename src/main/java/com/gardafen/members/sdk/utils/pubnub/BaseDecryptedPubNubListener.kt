/*
 * Passes each main-thread message string to a MessageDecryptManager, whose callbacks, also run on
 * the main thread, reach the abstract success and error hooks that subclasses implement.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.gardafen.members.sdk.api.Error
import org.json.JSONObject

abstract class BaseDecryptedPubNubListener(
    private val decryptManager: MessageDecryptManager
) : BasePubNubListener() {

    override fun handleSynchronizedMessage(message: String) {
        decryptManager.decrypt(message, ::onDecryptedMessageReceived, ::onDecryptionError)
    }

    abstract fun onDecryptedMessageReceived(message: JSONObject)

    abstract fun onDecryptionError(error: Error)
}
