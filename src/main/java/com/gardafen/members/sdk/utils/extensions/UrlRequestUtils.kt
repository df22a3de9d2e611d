/*
 * Adds a Location's latitude, longitude and accuracy to a URLRequest's params under fixed geo
 * keys, starting from a new URLRequest when the receiver is null.
 */
@file:JvmName("UrlRequestUtils")

package com.gardafen.members.sdk.utils.extensions

import android.location.Location

import com.gardafen.members.sdk.api.URLRequest

private const val LATITUDE_KEY = "geoLat"
private const val LONGITUDE_KEY = "geoLon"
private const val ACCURACY_KEY = "geoAccuracy"

fun URLRequest?.addLocationData(location: Location): URLRequest {
	return this.initIfNeeded().apply {
		params[LATITUDE_KEY] = location.latitude
		params[LONGITUDE_KEY] = location.longitude
		params[ACCURACY_KEY] = location.accuracy
	}
}

/**
 * A non-null receiver is returned as is, so its params are kept.
 */
fun URLRequest?.initIfNeeded(): URLRequest = this ?: URLRequest()
