/*
 * Receives the outcome of a permission request, one callback per result, tagged with the
 * permission kind it concerns.
 */
package com.gardafen.permission

interface PermissionConsumer {
    fun onPermissionDenied(permissionType: PermissionType)
    fun onPermissionGranted(permissionType: PermissionType)
}
