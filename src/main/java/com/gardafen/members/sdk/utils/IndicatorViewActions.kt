package com.gardafen.members.sdk.utils

/**
 * A view that shows a busy indicator while the request it started runs.
 */
interface IndicatorViewActions {
    fun startActivityIndicatorView()
    fun stopActivityIndicatorView()
}
