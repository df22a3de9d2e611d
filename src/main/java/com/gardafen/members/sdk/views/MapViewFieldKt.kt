/*
 * Reports whether this context meets the same two conditions MapViewField.create checks before
 * adding a map.
 */
@file:JvmName("MapViewFieldKt")

package com.gardafen.members.sdk.views

import android.content.Context
import com.gardafen.members.sdk.utils.Misc

fun Context.isGoogleMapsSupported(): Boolean {
    return Misc.doesHaveGoogleMaps() && Misc.doesHaveGeoApiKey(this)
}
