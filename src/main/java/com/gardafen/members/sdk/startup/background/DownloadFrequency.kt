/*
 * Keeps one timestamp of the last successful screen download and answers whether enough time has
 * passed since then, so repeated runs don't refetch too often. Both storage and clock go through
 * prefProvider, which is a var and can be replaced.
 */
package com.gardafen.members.sdk.startup.background

import com.gardafen.members.sdk.GardafenSdkPreferences

import kotlin.jvm.JvmStatic
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Set of helper methods to be used to not do the same thing multiple times throughout a short time
 */
object DownloadFrequency {
    const val DEFAULT_VALUE: Long = -1
    var prefProvider: PreferenceProvider = object : PreferenceProvider {
        // The defaultValue argument is ignored, and the stored preference is returned as it is.
        override fun getPref(defaultValue: Long): Long =
            GardafenSdkPreferences.getInstance().lastScreenLoggedInRetrievalTimestamp

        override fun setPref(value: Long) {
            GardafenSdkPreferences.getInstance().lastScreenLoggedInRetrievalTimestamp = value
        }

        override fun currentTimeMillis(): Long = System.currentTimeMillis()
    }

    fun check(duration: Duration): Boolean {
        val latest = prefProvider.getPref(DEFAULT_VALUE)
        // Returns true when nothing is recorded or when the gap reaches the duration. For example,
        // with a value recorded at 1,000,000 ms, a current time of 1,030,000 ms and a duration of
        // 30 seconds, 30,000 >= 30,000, so a fetch is allowed.
        return latest == DEFAULT_VALUE || prefProvider.currentTimeMillis() - latest >= duration.inWholeMilliseconds
    }

    @JvmStatic
    fun check(amount: Int, unit: DurationUnit): Boolean = check(amount.toDuration(unit))

    @JvmStatic
    fun record() = prefProvider.setPref(prefProvider.currentTimeMillis())

    @JvmStatic
    fun reset() = prefProvider.setPref(DEFAULT_VALUE)

    interface PreferenceProvider {
        fun currentTimeMillis(): Long

        fun getPref(defaultValue: Long): Long

        fun setPref(value: Long)
    }
}
