// Replacement for the maker's commclient module (com.gardafen.commclient), doing what its caller
// (WaitingRoomViewController) implies:
// - startConnector POSTs {"conference_id", "attendee_id", "attendee_token"} as JSON to the waiting handshake url,
//   then POSTs the same body to the heartbeat url every 5 s, on a background thread;
// - a reply (to either) with the JSON field "providerArrived": true ends the polling and calls
//   onProviderArrived on the main thread;
// - onTimeout runs on the main thread, polling ended, globalTimeout ms after the start without arrival, or
//   once the app has stayed backgroundTimeout ms in the background (activity stopped);
// - abort ends it all without calling anything.
package com.gardafen.commclient

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.gardafen.commclient.connectors.patient.IPatientConnector
import com.gardafen.commclient.connectors.patient.IProviderArrivedListener
import com.gardafen.commclient.data.CommClientConfig
import com.gardafen.commclient.data.PatientJoinData
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class CommClient private constructor(val sessionManager: SessionManager) {
    companion object {
        @JvmStatic
        fun createCommClient(context: Context, config: CommClientConfig) = CommClient(SessionManager(config))
    }
}

class SessionManager internal constructor(private val config: CommClientConfig) {
    /** Fails when a handshake url is not a URL. */
    fun startPatientJoin(joinData: PatientJoinData): Result<IPatientConnector> = runCatching {
        PatientConnector(URL(config.waitingHandshakeUrl), URL(config.heartbeatHandshakeUrl), joinData)
    }
}

private class PatientConnector(
    private val waitingUrl: URL,
    private val heartbeatUrl: URL,
    private val joinData: PatientJoinData,
) : IPatientConnector, DefaultLifecycleObserver {
    override var providerArrivedListener: IProviderArrivedListener? = null

    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "CommClient-patient").apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var backgroundTimeout: ScheduledFuture<*>? = null

    private val body = JSONObject()
        .put("conference_id", joinData.conferenceId)
        .put("attendee_id", joinData.attendeeId)
        .put("attendee_token", joinData.attendeeToken)
        .toString()

    override fun startConnector() {
        executor.execute {
            if (post(waitingUrl)) return@execute arrived()
            executor.scheduleWithFixedDelay({ if (post(heartbeatUrl)) arrived() }, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS)
        }
        executor.schedule(Runnable { timedOut() }, joinData.globalTimeout, TimeUnit.MILLISECONDS)
    }

    override fun abort() {
        executor.shutdownNow()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!executor.isShutdown) {
            backgroundTimeout = executor.schedule(Runnable { timedOut() }, joinData.backgroundTimeout, TimeUnit.MILLISECONDS)
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        backgroundTimeout?.cancel(false)
    }

    /** Posts the join data; true when the reply says the provider has arrived. */
    private fun post(url: URL): Boolean = try {
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val reply = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        JSONObject(reply).optBoolean("providerArrived")
    } catch (e: Exception) {
        false
    }

    private fun arrived() {
        mainHandler.post { providerArrivedListener?.onProviderArrived() }
        executor.shutdownNow()
    }

    private fun timedOut() {
        mainHandler.post { joinData.onTimeout() }
        executor.shutdownNow()
    }

    companion object {
        const val HEARTBEAT_MS = 5000L
    }
}
