/*
 * Receives the outcome of each ServiceRequest check: goToNext on success, otherwise one request
 * method per kind of check.
 */
package com.gardafen.members.sdk.utils

internal interface ServiceRequestHandler {
  fun goToNext(request: ServiceRequest)

  fun requestServiceBluetooth(request: ServiceRequest)

  fun requestServiceLocation(request: ServiceRequest, exception: Exception)

  fun requestPermissionLocation(request: ServiceRequest)

  fun requestPermissionsVideo(request: ServiceRequest)
}
