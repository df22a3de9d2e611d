/*
 * Holds app-level helpers; packageName simply returns the package name of whichever Context it is
 * given.
 */
package com.gardafen.members.sdk.utils

import android.content.Context

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object SDKConfig {
    fun packageName(context: Context): String {
        return context.packageName
    }

    fun setUrl(url: String): Boolean {
        return false
    }
}
