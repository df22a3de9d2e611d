/*
 * Runs two kinds of background network work and reports their progress. initiateBackgroundCalls
 * checks connectivity and sets the status to IN_PROGRESS. It then registers a listener that turns
 * the operation's SUCCESS into READY and FAILED or CANCELLED into ERROR, and runs the grouped
 * operation in a coroutine. retrieveGeoCampaigns posts the current member id to "campaigns". For
 * each campaign it decides whether to refetch geofences, parses its notifications, and then
 * updates or replaces the stored copy before removing campaigns the server no longer lists. Each
 * status assignment is pushed to the single registered listener, and the companion flag is shared
 * by all instances.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import com.activeandroid.DatabaseHelper
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.api.GardafenAPI
import com.gardafen.members.sdk.api.URLResponse
import com.gardafen.members.sdk.data.geofencing.GeoCampaign
import com.gardafen.members.sdk.data.geofencing.Notification
import com.gardafen.members.sdk.data.geofencing.TDGeofence
import com.gardafen.members.sdk.startup.background.BackgroundGroupOperation
import com.gardafen.members.sdk.utils.operations.Operation
import com.gardafen.members.sdk.utils.operations.OperationStatus
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A data download utility class that runs tasks in the background.
 * Status will be updated so listeners know when information is ready
 */
class BackgroundDownloader(private val context: Context) {

    /**
     * Status that will be applied to the class based on the background operation's status
     */
    enum class Status {
        /**
         * Initial value, kept until initiateBackgroundCalls runs.
         */
        NOT_READY,
        IN_PROGRESS,
        READY,
        /**
         * Set only when the network check fails, before any operation is created.
         */
        NO_CONNECTION,
        /**
         * Covers both FAILED and CANCELLED from the operation.
         */
        ERROR
    }

    /**
     * Store the most recent status, will notify listeners
     */
    var status: Status = Status.NOT_READY
        set(status) {
            field = status
            // The setter has no equality check, so assigning the same value again still calls the
            // listener, on whichever thread made the assignment.
            statusListener?.onChanged(status)
        }

    /**
     * Holds one listener only, so each call to setOnStatusChangedListener replaces the previous
     * one, and null stops notifications.
     */
    private var statusListener:StatusListener? = null

    /**
     * A listener for when the status has updated
     */
    fun interface StatusListener {
        fun onChanged(status: Status)
    }

    /**
     * Task listener, passed to the background operation
     */
    interface OnCompleteTask {
        /**
         * Not called here; it is handed to BackgroundGroupOperation along with the settings
         * listener.
         */
        fun onComplete(responseParams: URLResponse?)
    }

    /**
     * Settings listener, receives the retrieved settings
     */
    interface OnSettingsCompleteTask {
        fun onSettingsRetrieved(json: JSONObject?)
    }

    fun setOnStatusChangedListener(listener: StatusListener?) {
        statusListener = listener
    }

    /**
     * Runs a BackgroundGroupOperation if the network is available
     *
     * This function will call status.setStatus internally, removing the need to do so
     * in the provided OnComplete task.
     */
    fun initiateBackgroundCalls(backgroundTaskListener:OnCompleteTask, settingsTaskListener: OnSettingsCompleteTask) {
        // On an early return no operation is built, so neither task listener passed in is ever
        // invoked.
        if (!Misc.isNetworkAvailable(context)) {
            status = Status.NO_CONNECTION
            return
        }
        // Assigned before the operation starts, so the listener sees IN_PROGRESS before any
        // terminal status.
        status = Status.IN_PROGRESS
        val operation = BackgroundGroupOperation(context, backgroundTaskListener, settingsTaskListener)
        val statusListener = object : Operation.StatusListener {
            override fun onStatusUpdate(status: OperationStatus) {
                when (status) {
                    OperationStatus.SUCCESS -> { this@BackgroundDownloader.status = Status.READY }
                    // Any other status falls through to the empty branch, so the status stays
                    // IN_PROGRESS until a terminal status arrives.
                    OperationStatus.FAILED, OperationStatus.CANCELLED -> { this@BackgroundDownloader.status = Status.ERROR }
                    else -> { }
                }
            }
        }
        // Registered before the coroutine launches, so an update raised early in runAsync is still
        // received.
        operation.addListener(statusListener)
        // GlobalScope ties the work to no lifecycle, and this method returns before the downloads
        // finish.
        GlobalScope.launch {
            val start = System.currentTimeMillis()
            operation.runAsync()
            val end = System.currentTimeMillis()
            // For example, a start of 1000 and an end of 3500 give 2500 ms, which is logged as
            // 2.5s.
            val totalDiff = end-start
            // Inside launch, this refers to the CoroutineScope, not BackgroundDownloader, so that
            // is the tag passed to the logger.
            Logger.TDLogI(this, "All background download operations took ${totalDiff.toDuration(DurationUnit.MILLISECONDS).toDouble(DurationUnit.SECONDS)}s")
        }
    }

    /**
     * Fetch geofences if user is logged in
     * fetchingGeofencesInProgress is set while fetching
     */
    fun retrieveGeoCampaigns() {
        // makeApiCall returns its result directly, so every request below runs one after another
        // on this IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            val user = ApiInstance.currentUser
            var memberID: String?
            memberID = user?.memberID
            // With no user or no member id the coroutine exits without touching
            // fetchingGeofencesInProgress.
            if (memberID == null) {
                Logger.TDLogI(this, "retrieveGeoCampaigns: no member id")
                return@launch
            }
            fetchingGeofencesInProgress = true
            val apiParameters = HashMap<String, Any>()
            apiParameters["logged_in_member_id"] = memberID
            val callParams = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "campaigns", apiParameters, false)
            // first holds a Boolean success flag and second the response body; the cast throws if
            // first is not a Boolean.
            if (callParams.first as Boolean) {
                val campaignsJSON = callParams.second
                if (campaignsJSON is JSONObject) {
                    try {
                        // getJSONArray throws JSONException when the key is missing, and the catch
                        // below then skips the whole sync, including the pruning.
                        val campaignsArray = campaignsJSON.getJSONArray("campaigns")
                        val remoteCampaignNames: ArrayList<String> = ArrayList()
                        Logger.TDLogI(this, "retrieveGeofences, campaigns available: ${campaignsArray.length()}")
                        for (i in 0 until campaignsArray.length()) {
                            val remoteCampaign = GeoCampaign()
                            val remoteCampaignJSON = campaignsArray.getJSONObject(i)
                            remoteCampaign.name = remoteCampaignJSON.optString("name")
                            // org.json opt getters fall back to defaults: an empty string, 0 for
                            // optLong, and NaN for optDouble.
                            remoteCampaign.updatedDate = remoteCampaignJSON.optLong("updated_date")
                            remoteCampaign.radius = remoteCampaignJSON.optDouble("radius")
                            Logger.TDLogI(this, "retrieveGeofences, fetched campaign: ${remoteCampaign.name}, updated: ${remoteCampaign.updatedDate}")
                            var campaignUpdated = true
                            var hasGeofences = false
                            // Stored campaigns are looked up by name, so the name is the key that
                            // links remote and local copies.
                            val localCampaign = ApiInstance.data.getGeoCampaignByName(remoteCampaign.name)
                            if (localCampaign != null) {
                                Logger.TDLogI(this, "retrieveGeofences, retrieved existing campaign: ${remoteCampaign.name}, geofences: ${localCampaign.geofences.size}, notifications: ${localCampaign.notifications.size}")
                                // Remote date - local date to see if updated
                                val dateDifference = remoteCampaign.updatedDate - localCampaign.lastFetchedDate
                                // With remote updatedDate 2000 and local lastFetchedDate 1500 the
                                // difference is 500, which counts as updated; 1000 would give -500
                                // and skip the refetch, and equal values still count as updated.
                                campaignUpdated = dateDifference >= 0
                            }
                            // Always refetch in the SDK or after upgrading from a database version below 5
                            if (!Misc.isSdk()) {
                                val upgradedFromVersion = DatabaseHelper.upgradedFrom
                                // An upgradedFrom value of -1 is treated as no upgrade.
                                if (upgradedFromVersion != -1 && upgradedFromVersion < 5) {
                                    campaignUpdated = true
                                }
                            } else {
                                campaignUpdated = true
                            }
                            if (!campaignUpdated) {
                                // localCampaign is non-null here, because campaignUpdated can only
                                // be false when a stored campaign was found outside the SDK.
                                remoteCampaign.lastFetchedDate = localCampaign!!.lastFetchedDate
                            } else {
                                val geofencesCallParameters = HashMap<String, Any>()
                                geofencesCallParameters["campaign"] = remoteCampaign.name
                                // Adds one extra request for each campaign that needs a refetch.
                                val geofenceCallParams = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "geofences", geofencesCallParameters, false)
                                val response = geofenceCallParams.second
                                if (geofenceCallParams.first as Boolean) {
                                    if (response is JSONObject) {
                                        try {
                                            val geofencesArray = response.optJSONArray("geofences")
                                            // A missing or empty array leaves hasGeofences false
                                            // and lastFetchedDate unset, which sends the campaign
                                            // down the update-only branch below.
                                            if (geofencesArray != null && geofencesArray.length() > 0) {
                                                remoteCampaign.geofences.clear()
                                                // Records the fetch time, which the next sync
                                                // compares against the server's updated_date.
                                                remoteCampaign.lastFetchedDate = System.currentTimeMillis()
                                                for (z in 0 until geofencesArray.length()) {
                                                    val geofenceJSON = geofencesArray.getJSONObject(z)
                                                    // The short keys t, l, n and r feed geoLocation,
                                                    // latitude, longitude and radius in that order.
                                                    val geoLocation = geofenceJSON.optString("t")
                                                    val latitude = geofenceJSON.optDouble("l")
                                                    val longitude = geofenceJSON.optDouble("n")
                                                    val radius = geofenceJSON.optDouble("r")
                                                    val geofence = TDGeofence(remoteCampaign, geoLocation, latitude, longitude, radius)
                                                    remoteCampaign.geofences.add(geofence)
                                                    hasGeofences = true
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // Geofences added before the failing element stay in
                                            // the list, and hasGeofences stays true if at least
                                            // one was added.
                                            Logger.TDLogE(this, "retrieveGeofences error parsing geofence data for campaign : ${remoteCampaign.name}")
                                        }
                                    }
                                }
                            }
                            val notificationsArray: JSONArray
                            // Notifications are parsed for every campaign whether or not geofences
                            // were refetched; a missing key throws and ends the sync in the outer
                            // catch.
                            notificationsArray = remoteCampaignJSON.getJSONArray("notifications")
                            val notifications: MutableList<Notification> = ArrayList()
                            var x = 0
                            val notificationArrayLength = notificationsArray.length()
                            while (x < notificationArrayLength) {
                                val notificationObject = notificationsArray.getJSONObject(x)
                                val notificationName = notificationObject.optString("name")

                                val title = notificationObject.optString("title")
                                val message = notificationObject.optString("message")
                                val action = notificationObject.optString("type")
                                // optInt returns 0 when delay, week_limit or minimum_repeat_delay
                                // is absent.
                                val delay = notificationObject.optInt("delay")
                                val weekLimit = notificationObject.optInt("week_limit")
                                val minimumRepeatDelay = notificationObject.optInt("minimum_repeat_delay")

                                val titleDynamic = notificationObject.optString("title_dynamic")
                                val messageDynamic = notificationObject.optString("message_dynamic")

                                val notification = Notification(remoteCampaign, notificationName, title, message, action, delay, weekLimit, minimumRepeatDelay, titleDynamic, messageDynamic)
                                val notificationActionJSONObject = notificationObject.optJSONObject("action")
                                if (notificationActionJSONObject != null) {
                                    // The action and the notification reference each other, so
                                    // either one can reach the other later.
                                    val tdAction = ScreenParser.parseAction(notificationActionJSONObject)
                                    notification.action = tdAction
                                    tdAction.notification = notification
                                }
                                notifications.add(notification)
                                x++
                            }
                            // A campaign that was not refetched, or that got no geofences, only
                            // refreshes the stored copy's updatedDate and notifications; a new
                            // campaign in that state is not saved at all.
                            if (!campaignUpdated || !hasGeofences) {
                                if (localCampaign != null) {
                                    localCampaign.updatedDate = remoteCampaign.updatedDate
                                    ApiInstance.data.updateGeoCampaign(localCampaign, notifications)
                                }
                            } else {
                                if (localCampaign != null) {
                                    // Delete-then-save replaces the stored campaign along with its
                                    // old geofences and notifications.
                                    ApiInstance.data.deleteGeoCampaign(localCampaign)
                                }
                                remoteCampaign.notifications = notifications
                                ApiInstance.data.saveGeoCampaign(remoteCampaign)
                            }
                            // The name is recorded on every path, including unsaved ones, so the
                            // pruning step keeps it.
                            remoteCampaignNames.add(remoteCampaign.name)
                        }
                        // Removes stored campaigns whose names are not in the list, so an empty
                        // campaigns array leaves the list empty.
                        ApiInstance.data.deleteInactiveGeoCampaigns(remoteCampaignNames)
                        fetchingGeofencesInProgress = false
                        // The flag is cleared before prepareGeofences, so that call already sees
                        // the fetch as finished.
                        ApiInstance.activityHelper.prepareGeofences()
                    } catch (e: JSONException) {
                        // Also cleared on a JSON error, so the in-progress state ends after a
                        // malformed response.
                        fetchingGeofencesInProgress = false
                        Logger.TDLogE(this, "retrieveGeofences error fetching data " + e.message)
                    }
                }
            } else {
                fetchingGeofencesInProgress = false
                Logger.TDLogE(this, "retrieveGeofences error fetching data ")
            }
        }
    }
    companion object {
        /**
         * True while geofence campaigns are being fetched
         */
        @JvmField
        var fetchingGeofencesInProgress = false
    }
}
