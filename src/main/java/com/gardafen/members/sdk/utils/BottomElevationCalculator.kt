/*
 * Tracks the elevation each connected view claims and moves a dependent view up by the largest
 * one, recomputing after every show or hide.
 */
package com.gardafen.members.sdk.utils

import android.util.SparseArray
import androidx.core.util.set
import androidx.core.util.valueIterator

class BottomElevationCalculator(private val elevationCallback: ElevationCallback) : ConnectedViewCallback {
    interface ElevationCallback {
        fun moveView(distance: Float, duration: Long? = null)
    }

    /**
     * Keyed by view id, so showing the same id again overwrites its entry. For example, 1→12f and
     * 2→8f give moveView(-12f), and hiding id 1 then gives -8f.
     */
    private val elevations = SparseArray<Float>()
    override fun onShowView(viewId: Int, elevation: Float, duration: Long?) {
        elevations[viewId] = elevation
        val currentElevation = elevations.valueIterator().asSequence().maxByOrNull { it } ?: 0.0f
        elevationCallback.moveView(-currentElevation, duration)
    }

    override fun onHideView(viewId: Int, duration: Long?) {
        elevations.remove(viewId)
        val currentElevation = elevations.valueIterator().asSequence().maxByOrNull { it } ?: 0.0f
        elevationCallback.moveView(-currentElevation)
    }
}
