/*
 * Defines the sequence of service and permission checks. Each constant's execute inspects the
 * current state through Misc; when the check passes it hands itself to the handler's goToNext,
 * otherwise it calls the handler's matching request method and passes itself along. The handler
 * therefore always learns which check produced the result.
 */
package com.gardafen.members.sdk.utils

import android.Manifest
import android.app.Activity
import com.google.android.gms.location.LocationSettingsResponse

internal enum class ServiceRequest(val key: String) {
  SERVICE_BLUETOOTH("service_bluetooth") {
    override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
      if (Misc.isBluetoothEnabled()) requestHandler.goToNext(this)
      else requestHandler.requestServiceBluetooth(this)
    }
  },
  SERVICE_LOCATION("service_location") {
    override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
      // The handler is reached only from inside this callback, so the result may arrive after
      // execute has returned.
      Misc.locationServicesStatus(activity,
        object : Misc.LocationServiceResult {
          override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
            requestHandler.goToNext(this@SERVICE_LOCATION)
          }

          override fun onFailure(e: Exception) {
            requestHandler.requestServiceLocation(this@SERVICE_LOCATION, e)
          }
        })
    }
  },
  PERMISSION_LOCATION("permission_location") {
    override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
      if (Misc.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
        requestHandler.goToNext(this)
      } else requestHandler.requestPermissionLocation(this)
    }
  },
  PERMISSIONS_VIDEO("permissions_video") {
    override fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {
      if (Misc.arePermissionsGranted(activity, Constants.VIDEO_PERMISSIONS)) {
        requestHandler.goToNext(this)
      } else {
        requestHandler.requestPermissionsVideo(this)
      }
    }
  };

  /**
   * All four constants override this, so the empty base body is never the one that runs.
   */
  open fun execute(requestHandler: ServiceRequestHandler, activity: Activity) {}
}
