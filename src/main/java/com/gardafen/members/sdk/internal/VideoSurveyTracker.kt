package com.gardafen.members.sdk.internal

import java.util.concurrent.TimeUnit

/**
 * Tracks the time of a video call in which the primary participant is joined by one or more other participants, as
 * participants connect and disconnect.
 *
 * Time is accrued while at least one other participant is connected. The criteria for a video survey is met once the
 * accrued time reaches at least 2 minutes.
 *
 * [surveyCriteriaMet] can be called to retrieve whether the criteria has been met for the entire session. The current
 * interval is closed on [userDisconnected] when there are no longer any other participants in the call.
 */
internal class VideoSurveyTracker(private val videoEventListener: VideoEventListener?) {

    /**
     * Count of participants other than the primary one.
     */
    private var otherUsers = 0
    /**
     * 0 means no interval is open. Otherwise it is the start of the part of the current interval
     * not yet added to accruedTime.
     */
    private var oldestValidTime = 0L
    private var accruedTime = 0L

    fun userConnected() {
        otherUsers++
        videoEventListener?.onEvent(VideoEventListener.EventType.DEBUG, "User connected, current count is $otherUsers")
        // Only the first other participant opens an interval. Restarting it on later joins would
        // drop time already running.
        if (otherUsers == 1) {
            oldestValidTime = System.currentTimeMillis()
        }
    }

    fun userDisconnected() {
        otherUsers--
        videoEventListener?.onEvent(VideoEventListener.EventType.DEBUG, "User disconnected, current count is $otherUsers")
        // The last participant left, so close the interval. Resetting to 0 makes countTime add
        // nothing until someone joins again.
        if (otherUsers == 0) {
            countTime()
            oldestValidTime = 0L
        }
    }

    fun surveyCriteriaMet(): Boolean {
        // Folds in the still-open interval so the criteria can be met mid-call.
        countTime()
        // toMinutes truncates, so 119999 ms gives 1 (not met) and 120000 ms gives 2 (met).
        return if(TimeUnit.MILLISECONDS.toMinutes(accruedTime) >= 2) {
            true
        } else {
            false
        }
    }

    private fun countTime() {
        if (oldestValidTime > 0L) {
            val now = System.currentTimeMillis()
            val intervalTime = now - oldestValidTime
            accruedTime += intervalTime
            // Moving the start to now keeps later calls from counting the same span twice.
            oldestValidTime = now
            videoEventListener?.onEvent(VideoEventListener.EventType.DEBUG, "Time counted, current accrued time (seconds): ${TimeUnit.MILLISECONDS.toSeconds(accruedTime)}")
        }
    }

}
