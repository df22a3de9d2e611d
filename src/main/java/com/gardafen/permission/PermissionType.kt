/*
 * Lists the two permission kinds passed to PermissionConsumer callbacks: location and video.
 */
package com.gardafen.permission

enum class PermissionType {
    LOCATION,
    VIDEO
}
