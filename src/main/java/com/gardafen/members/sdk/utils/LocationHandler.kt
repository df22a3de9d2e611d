package com.gardafen.members.sdk.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.gardafen.members.sdk.GardafenSdkPreferences
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.controllers.shared.BaseViewController

/**
 * Location for the screens that need it: checks that location is on and permitted (asking for the
 * permission when needed), and fetches the last known or the current location. Results go to the
 * controller's onLocationPermissionGranted/Denied and onLocationReceived.
 */
class LocationHandler(private val mainActivity: MainActivity) {

    companion object {
        private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        /** Either fine or coarse location is enough. */
        @JvmStatic
        fun locationPermissionGranted(context: Context?): Boolean = context != null && LOCATION_PERMISSIONS.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** The last location handed to a controller. */
    var lastFetchedLocation: Location? = null
        private set

    private val locationManager: LocationManager
        get() = mainActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // The single update in flight, kept so it can be paused and resumed with the activity.
    private var pendingProvider: String? = null
    private var pendingListener: LocationListener? = null

    private fun isLocationEnabled() = LocationManagerCompat.isLocationEnabled(locationManager)

    fun isAppReadyToUseLocation(readyBlock: Runnable?, notReadyBlock: Runnable?) {
        if (locationPermissionGranted(mainActivity) && isLocationEnabled()) readyBlock?.run() else notReadyBlock?.run()
    }

    /**
     * With location turned off only [anyBlock] runs. Otherwise the listener hears whether the
     * permission is granted, after asking the user when it is not yet; the preferences keep that
     * answer as isLocationAllowed.
     */
    fun performLocationChecks(anyBlock: Runnable?, listener: BaseViewController) {
        if (!isLocationEnabled()) {
            anyBlock?.run()
            return
        }
        if (locationPermissionGranted(mainActivity)) {
            GardafenSdkPreferences.getInstance().isLocationAllowed = true
            listener.onLocationPermissionGranted()
            return
        }
        mainActivity.setOnRequestPermissionResultCallback { requestCode, _, grantResults ->
            mainActivity.skipAuthPrompt = false
            if (requestCode == TDRequestCodes.GPS_PERMISSIONS_REQUEST_CODE) {
                val allowed = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                GardafenSdkPreferences.getInstance().isLocationAllowed = allowed
                if (allowed) listener.onLocationPermissionGranted()
                else listener.onLocationPermissionDenied()
            }
        }
        // Set while the system dialog is up, so the pause it causes does not bring up the auth prompt.
        mainActivity.skipAuthPrompt = true
        ActivityCompat.requestPermissions(mainActivity, LOCATION_PERMISSIONS, TDRequestCodes.GPS_PERMISSIONS_REQUEST_CODE)
    }

    /**
     * The most recent location any provider knows; when none is known yet, the current location is
     * fetched instead.
     */
    @SuppressLint("MissingPermission")
    fun getLastLocation(listener: BaseViewController?, failBlock: Runnable?, startBlock: Runnable?, successBlock: Runnable?) {
        if (!locationPermissionGranted(mainActivity)) {
            failBlock?.run()
            return
        }
        val location = locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (location == null) {
            getCurrentPreciseLocation(listener, startBlock, successBlock, failBlock)
            return
        }
        startBlock?.run()
        onLocation(location, listener, successBlock)
    }

    /** One fresh fix, from GPS when it is on, otherwise from the network provider. */
    @SuppressLint("MissingPermission")
    fun getCurrentPreciseLocation(listener: BaseViewController?, startBlock: Runnable?, successBlock: Runnable?, failBlock: Runnable?) {
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull {
            locationManager.isProviderEnabled(it)
        }
        if (!locationPermissionGranted(mainActivity) || provider == null) {
            failBlock?.run()
            return
        }
        startBlock?.run()
        stopPendingUpdate()
        val locationListener = LocationListener { location ->
            pendingProvider = null
            pendingListener = null
            onLocation(location, listener, successBlock)
        }
        pendingProvider = provider
        pendingListener = locationListener
        @Suppress("DEPRECATION")
        locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper())
    }

    @SuppressLint("MissingPermission")
    fun onActivityResumed() {
        val provider = pendingProvider ?: return
        val listener = pendingListener ?: return
        if (locationPermissionGranted(mainActivity)) {
            @Suppress("DEPRECATION")
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
        }
    }

    fun onActivityPaused() {
        pendingListener?.let { locationManager.removeUpdates(it) }
    }

    private fun stopPendingUpdate() {
        onActivityPaused()
        pendingProvider = null
        pendingListener = null
    }

    private fun onLocation(location: Location, listener: BaseViewController?, successBlock: Runnable?) {
        lastFetchedLocation = location
        listener?.onLocationReceived(location)
        successBlock?.run()
    }
}
