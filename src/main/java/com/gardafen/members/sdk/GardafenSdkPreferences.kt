/*
 * Keeps SDK settings and state in an Android SharedPreferences store, reached through one
 * process-wide instance from getInstance. The store must be passed in with setSharedPreferences
 * before any value is kept. Until then every property reads its default and every write is
 * silently dropped. Each property maps to one fixed key in the companion and goes through the
 * typed private get and put helpers. Those helpers fall back to a per-type default and write
 * synchronously through one shared editor.
 */
package com.gardafen.members.sdk

import android.content.SharedPreferences

class GardafenSdkPreferences {

    private var sharedPreferences: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null

    /**
     * The key strings are what is stored on disk, so renaming one makes values already saved under
     * the old key unreachable.
     */
    companion object {

        private const val PREF_LOCATION_ALLOWED = "pref_location_allowed"
        private const val PREF_MONITORING_LOCATION_ENABLED = "pref_monitoring_location_enabled"
        private const val PREF_CALENDAR_ACCESS_ALLOWED = "pref_calendar_allowed"
        private const val PREF_APP_INIT_STATUS = "pref_app_init_status"
        private const val PREF_APP_INIT_LOCALE = "pref_app_init_locale"
        private const val PREF_APP_INIT_TIMESTAMP = "pref_app_init_timestamp"
        private const val PREF_DEEP_LINK_PARAMS = "pref_deep_link_params"
        private const val PREF_DEMO_MODE_ENABLED = "demo_mode_enabled"
        private const val PREF_LAST_SCREENS_RETRIEVAL = "pref_last_screens_retrieval"
        private const val PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL =
            "pref_last_screens_logged_in__retrieval"
        private const val PREF_POLLING_CONFIG_FOREGROUND_DELAY =
            "pref_polling_config_foreground_delay"
        private const val PREF_POLLING_CONFIG_BACKGROUND_DELAY =
            "pref_polling_config_background_delay"
        private const val PREF_POLLING_CONFIG_FAILURE_COEFF = "pref_polling_config_failure_coeff"
        private const val PREF_POLLING_MAX_TIME = "pref_polling_max_time"
        private const val PREF_LAST_OPENED_CONSULT_ID = "pref_consult_id"
        private const val PREF_LAST_PROCESSED_CONSULT_STATUS = "pref_consult_status"
        private const val PREF_WAITING_ROOM_POLLING_START = "pref_waiting_room_polling_start"
        private const val PREF_ALERT_VIEW = "pref_alert_view"
        private const val PREF_APP_LOCKOUT = "pref_app_lockout"
        private const val PREF_SERVER = "pref_server"

        // region Singleton
        @Volatile
        private var instance: GardafenSdkPreferences? = null

        /**
         * Double-checked locking: the volatile field lets most calls skip the lock, and the second
         * null check inside synchronized stops two threads from each creating an instance.
         */
        fun getInstance(): GardafenSdkPreferences {
            return instance ?: synchronized(this) {
                instance ?: GardafenSdkPreferences().also { instance = it }
            }
        }
        // endregion
    }

    /**
     * Replaces the store and builds a new editor only when none is set or a different object is
     * passed, so passing the same store again keeps the existing editor. All later put calls go
     * through that single editor.
     */
    fun setSharedPreferences(sp: SharedPreferences) {
        if (sharedPreferences == null || sharedPreferences != sp) {
            sharedPreferences = sp
            prefsEditor = sharedPreferences?.edit()
        }
    }

    var isLocationAllowed: Boolean
        get() = getBoolean(PREF_LOCATION_ALLOWED)
        set(value) = putBoolean(PREF_LOCATION_ALLOWED, value)

    var isMonitoringLocationEnabled: Boolean
        get() = getBoolean(PREF_MONITORING_LOCATION_ENABLED)
        set(value) = putBoolean(PREF_MONITORING_LOCATION_ENABLED, value)

    var isCalendarAccessAllowed: Boolean
        get() = getBoolean(PREF_CALENDAR_ACCESS_ALLOWED)
        set(value) = putBoolean(PREF_CALENDAR_ACCESS_ALLOWED, value)

    var isAppInited: Boolean
        get() = getBoolean(PREF_APP_INIT_STATUS)
        set(value) = putBoolean(PREF_APP_INIT_STATUS, value)

    /**
     * Reads back as an empty string when nothing is stored, never null.
     */
    var appInitLocale: String
        get() = getString(PREF_APP_INIT_LOCALE) ?: ""
        set(value) = putString(PREF_APP_INIT_LOCALE, value)

    var appInitTimestamp: Long
        get() = getLong(PREF_APP_INIT_TIMESTAMP)
        set(value) = putLong(PREF_APP_INIT_TIMESTAMP, value)

    /**
     * Unlike most string properties, this reads null when unset. Writing null goes through
     * putString, where SharedPreferences treats a null value as removal of the key.
     */
    var deepLinkParams: String?
        get() = getString(PREF_DEEP_LINK_PARAMS, null)
        set(value) = putString(PREF_DEEP_LINK_PARAMS, value)

    var isDemoModeEnabled: Boolean
        get() = getBoolean(PREF_DEMO_MODE_ENABLED)
        set(value) = putBoolean(PREF_DEMO_MODE_ENABLED, value)

    var lastScreenRetrievalTimestamp: Long
        get() = getLong(PREF_LAST_SCREENS_RETRIEVAL)
        set(value) = putLong(PREF_LAST_SCREENS_RETRIEVAL, value)

    var lastScreenLoggedInRetrievalTimestamp: Long
        get() = getLong(PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL)
        set(value) = putLong(PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL, value)

    /**
     * Falls back to INIT_POLLING_DELAY_FOREGROUND_SECONDS, so 20 seconds is returned until a value
     * is stored. The polling properties below follow the same pattern with their own constants.
     */
    var pollingConfigForegroundDelaySeconds: Int
        get() = getInt(PREF_POLLING_CONFIG_FOREGROUND_DELAY, INIT_POLLING_DELAY_FOREGROUND_SECONDS)
        set(value) = putInt(PREF_POLLING_CONFIG_FOREGROUND_DELAY, value)

    var pollingConfigBackgroundDelaySeconds: Int
        get() = getInt(PREF_POLLING_CONFIG_BACKGROUND_DELAY, INIT_POLLING_DELAY_BACKGROUND_SECONDS)
        set(value) = putInt(PREF_POLLING_CONFIG_BACKGROUND_DELAY, value)

    var pollingConfigFailureCoef: Float
        get() = getFloat(PREF_POLLING_CONFIG_FAILURE_COEFF, POLLING_DELAY_FAILURE_COEFF)
        set(value) = putFloat(PREF_POLLING_CONFIG_FAILURE_COEFF, value)

    var pollingMaxTimeMinutes: Int
        get() = getInt(PREF_POLLING_MAX_TIME, MAX_POLLING_TIME_MINUTES)
        set(value) = putInt(PREF_POLLING_MAX_TIME, value)

    /**
     * Reads -1 when no consult id has been stored, from the getLong default.
     */
    var lastOpenedConsultId: Long
        get() = getLong(PREF_LAST_OPENED_CONSULT_ID)
        set(value) = putLong(PREF_LAST_OPENED_CONSULT_ID, value)

    var lastProcessedConsultStatus: String
        get() = getString(PREF_LAST_PROCESSED_CONSULT_STATUS) ?: ""
        set(value) = putString(PREF_LAST_PROCESSED_CONSULT_STATUS, value)

    /**
     * Passes 0 explicitly, so an unset start time reads 0 rather than the -1 that the other
     * timestamps use.
     */
    var waitingRoomPoolingStartTimestamp: Long
        get() = getLong(PREF_WAITING_ROOM_POLLING_START, 0)
        set(value) = putLong(PREF_WAITING_ROOM_POLLING_START, value)

    var siAlertViewVisible: Boolean
        get() = getBoolean(PREF_ALERT_VIEW)
        set(value) = putBoolean(PREF_ALERT_VIEW, value)

    var appLockOutTimestamp: Long
        get() = getLong(PREF_APP_LOCKOUT)
        set(value) = putLong(PREF_APP_LOCKOUT, value)

    var serverUrl: String?
        get() = getString(PREF_SERVER, null)
        set(value) = putString(PREF_SERVER, value)

    /**
     * If no store is set, the safe call yields null and the elvis returns defaultValue instead.
     * When a caller gives no default, the helpers below use -1 for numbers and false for booleans.
     */
    private fun getString(key: String, defaultValue: String? = ""): String? {
        return sharedPreferences?.getString(key, defaultValue) ?: defaultValue
    }

    private fun getInt(key: String, defaultValue: Int = -1): Int {
        return sharedPreferences?.getInt(key, defaultValue) ?: defaultValue
    }

    private fun getLong(key: String, defaultValue: Long = -1): Long {
        return sharedPreferences?.getLong(key, defaultValue) ?: defaultValue
    }

    private fun getFloat(key: String, defaultValue: Float = -1f): Float {
        return sharedPreferences?.getFloat(key, defaultValue) ?: defaultValue
    }

    private fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences?.getBoolean(key, defaultValue) ?: defaultValue
    }

    /**
     * commit writes to disk synchronously on the calling thread, and its boolean result is
     * ignored, so a failed write goes unreported. With no editor set, the write does nothing.
     */
    private fun putString(key: String, value: String?) {
        prefsEditor?.putString(key, value)?.commit()
    }

    private fun putInt(key: String, value: Int) {
        prefsEditor?.putInt(key, value)?.commit()
    }

    private fun putLong(key: String, value: Long) {
        prefsEditor?.putLong(key, value)?.commit()
    }

    private fun putFloat(key: String, value: Float) {
        prefsEditor?.putFloat(key, value)?.commit()
    }

    private fun putBoolean(key: String, value: Boolean) {
        prefsEditor?.putBoolean(key, value)?.commit()
    }

}
