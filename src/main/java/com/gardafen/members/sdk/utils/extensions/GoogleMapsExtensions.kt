/*
 * Lets callers build a map marker by configuring a new MarkerOptions in a lambda, then adds it to
 * the map.
 */
package com.gardafen.members.sdk.utils.extensions

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

internal inline fun GoogleMap.addMarker(optionsActions: MarkerOptions.() -> Unit): Marker? = addMarker(
    MarkerOptions().apply(
        optionsActions
    )
)
