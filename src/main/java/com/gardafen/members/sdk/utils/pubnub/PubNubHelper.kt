/*
 * Keeps one process-wide PubNub client, built from settings read out of screen data and subscribed
 * to the channel those settings name. init compares the new settings with the ones the current
 * client was built from. It builds a replacement only when they differ, unsubscribing the old
 * client from its channel first. addListener and removeListener act on whatever client exists at
 * call time, so init must run before listeners are added. obtainPubNubSettings and
 * obtainDecryptionAction read the websocket_auth and fetch-data-action JSON from a screen through
 * deserializeOrCast.
 */
package com.gardafen.members.sdk.utils.pubnub

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.enums.PNReconnectionPolicy
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.pubnub.PubNubSettings
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.ScreenParser
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object PubNubHelper {
    private const val WEB_SOCKET_DATA_KEY = "websocket_data"
    private const val WEB_SOCKET_AUTH_KEY = "websocket_auth"
    private const val FETCH_DATA_ACTION_KEY = "fetch_data_action"

    @JvmStatic
    fun init(pubNubSettings: PubNubSettings) {

        // If this check fails, init only logs and returns, so any existing client and settings
        // stay as they were.
        if (Misc.doesHavePubNub().not()) {
            Logger.TDLogE(this, "PubNub library is NOT in the classpath")
            return
        }

        // The first call always builds a client because the stored settings start null; later
        // calls with equal settings keep the current client and subscription.
        if (this.pubNubSettings != pubNubSettings) {

            // The old client leaves its channel before this object drops its reference and creates
            // the replacement.
            this.pubNubSettings?.let {
                pubNub?.let { pubNub ->
                    unsubscribeChannel(pubNub, it.channel)
                }
            }

            this.pubNubSettings = pubNubSettings
            // Listeners added to the old client are not copied here, so callers must add them
            // again after settings change.
            pubNub = createPubNub(pubNubSettings)
        }
    }

    @JvmStatic
    fun addListener(basePubNubListener: BasePubNubListener) {
        // Before init has built a client this does nothing, and the listener is not kept for
        // later.
        pubNub?.addListener(basePubNubListener)
    }

    @JvmStatic
    fun removeListener(basePubNubListener: BasePubNubListener) {
        pubNub?.removeListener(basePubNubListener)
    }

    /**
     * Reads the fetch data action from websocket_data, falling back to the
     * screen data stored under legacyActionKey.
     */
    @JvmStatic
    fun obtainDecryptionAction(screen: Screen, legacyActionKey: String): Action? {
        // The legacy key is used whenever websocket_data is absent, is not a JSON object, or lacks
        // fetch_data_action. For example, {"websocket_data": {}} still falls back to the legacy
        // key.
        val fetchDataAction =
            Misc.screenDataObject(screen, WEB_SOCKET_DATA_KEY).deserializeOrCast<JSONObject>()
                ?.optJSONObject(FETCH_DATA_ACTION_KEY)
                ?: Misc.screenDataObject(screen, legacyActionKey).deserializeOrCast<JSONObject>()

        // Returns null when neither source yields a JSON object.
        return fetchDataAction?.let { action ->
            ScreenParser.parseAction(action)
        }
    }

    @JvmStatic
    fun obtainPubNubSettings(screen: Screen): PubNubSettings? {
        // Returns null when websocket_auth is missing or is not a JSON object.
        return Misc.screenDataObject(screen, WEB_SOCKET_AUTH_KEY).deserializeOrCast<JSONObject>()
            ?.let { jsonObject ->
                PubNubSettings.fromJson(jsonObject)
            }
    }

    /**
     * Null until init succeeds; it is replaced whenever init receives different settings.
     */
    private var pubNub: PubNub? = null
    /**
     * Records the settings the current client was built from, so init can detect a change.
     */
    private var pubNubSettings: PubNubSettings? = null

    private fun createPubNub(withPubNubSettings: PubNubSettings): PubNub {
        // The new client subscribes at once, before init returns or any caller adds a listener.
        return PubNub(createPNConfiguration(withPubNubSettings)).also { pubNub ->
            subscribeChannel(pubNub, withPubNubSettings.channel)
        }
    }

    private fun createPNConfiguration(withPubNubSettings: PubNubSettings): PNConfiguration {
        return PNConfiguration(withPubNubSettings.channel).also { configuration ->
            configuration.authKey = withPubNubSettings.authKey
            configuration.subscribeKey = withPubNubSettings.subscriberKey
            configuration.reconnectionPolicy = PNReconnectionPolicy.LINEAR
            // An origin ("host[:port]", or a URL such as "http://127.0.0.1:8080/") replaces the
            // library's default host; an http URL turns TLS off.
            withPubNubSettings.origin?.let { origin ->
                configuration.isSecure = !origin.startsWith("http://")
                configuration.origin = origin.substringAfter("://").trimEnd('/')
            }
        }
    }

    private fun subscribeChannel(pubNub: PubNub, channel: String) {
        // Skips a duplicate subscribe when the client already lists the channel.
        if (pubNub.subscribedChannels.contains(channel)) {
            return
        }

        pubNub.subscribe().channels(listOf(channel)).execute()
    }

    private fun unsubscribeChannel(pubNub: PubNub, channel: String) {
        // Unsubscribing is skipped for a channel the client does not list.
        if (pubNub.subscribedChannels.contains(channel).not()) {
            return
        }

        pubNub.unsubscribe().channels(listOf(channel)).execute()
    }

    /**
     * Deserializes a JSONObject through the registered JsonDeserializable,
     * otherwise casts the value itself.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T : Any> Any?.deserializeOrCast(): T? {
        // Non-JSONObject input, including null and JSONArray, is cast with as?. It yields null on
        // a type mismatch.
        if (this !is JSONObject) {
            return this as? T
        }
        // A missing registration is turned into a logged error rather than a thrown exception.
        val deserializable = runCatching {
            JsonDeserializableContainer.jsonDeserializableMap[T::class] as JsonDeserializable<T>?
                ?: error(
                    "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to " +
                        "${JsonDeserializableContainer::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure { throwable ->
            Logger.TDLogE(JsonDeserializableContainer, throwable.message)
        }.getOrNull()

        // If no deserializer exists or it returns null, the JSONObject itself is returned only
        // when T accepts a JSONObject; otherwise the result is null.
        return deserializable?.fromJsonOrNull(this) ?: this as? T
    }
}
