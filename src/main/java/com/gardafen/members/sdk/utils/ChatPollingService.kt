/*
 * Runs a poll that reschedules itself on one background handler thread. onStartCommand stores the
 * latest action data and starts the thread only once. poll posts to the url, hands a successful
 * JSON answer to the chat screen on the main thread, then schedules itself again. onDestroy quits
 * the thread and clears the handler, which ends the chain.
 */
package com.gardafen.members.sdk.utils

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.gardafen.concurrency.NamedHandlerThread
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.controllers.ChatViewController
import org.json.JSONObject

/**
 * Polls a chat for new messages while a "chatPollingStart" action is in effect. The action's data
 * (passed as [INTENT_CHAT_POLLING_SERVICE]) names the "url" to post to and the "interval" in
 * seconds; all of its values are sent as the request parameters. Each answer goes to
 * [chatViewController] as a normal action response, on the main thread.
 */
class ChatPollingService : Service() {

    companion object {
        const val INTENT_CHAT_POLLING_SERVICE = "chat_polling_service_data"

        /** The chat screen that receives the polled responses. */
        @JvmField
        var chatViewController: ChatViewController? = null

        private const val DEFAULT_INTERVAL_SECONDS = 5
    }

    private var pollingThread: NamedHandlerThread? = null
    private var handler: Handler? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written by onStartCommand on the main thread and read by each poll on the polling thread, so
     * new data takes effect from the next poll.
     */
    private var data = JSONObject()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start replaces the polling data; an unreadable extra keeps the previous one.
        intent?.getStringExtra(INTENT_CHAT_POLLING_SERVICE)?.let { json ->
            runCatching { JSONObject(json) }.getOrNull()?.let { data = it }
        }
        // Later starts only swap the data; the running chain keeps going.
        if (pollingThread == null) {
            pollingThread = NamedHandlerThread("chat_polling").also { thread ->
                thread.start()
                handler = Handler(thread.looper).apply { post(::poll) }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // quitSafely drops the pending delayed poll, and the null handler keeps a poll already
        // running from scheduling another.
        pollingThread?.quitSafely()
        pollingThread = null
        handler = null
        super.onDestroy()
    }

    private fun poll() {
        val url = data.optString("url")
        val api = ApiInstance.gardafenAPI
        if (url.isNotEmpty() && api != null) {
            val response = api.makeApiCall(GardafenAPI.HTTPMethod.POST, url, JSON.toMap(data), false)
            val json = response.second as? JSONObject
            // Read once, so the check and the posted call use the same screen.
            val controller = chatViewController
            if (response.first == true && json != null && controller != null) {
                val urlResponse = URLResponse(controller.mainAct, json).apply { setUrl(url) }
                mainHandler.post { controller.actionSuccessCompletion(urlResponse) }
            }
        }
        // Runs whether or not a call was made: an interval of 5 waits 5000 ms, and 0 polls again
        // at once.
        handler?.postDelayed(::poll, data.optInt("interval", DEFAULT_INTERVAL_SECONDS) * 1000L)
    }
}
