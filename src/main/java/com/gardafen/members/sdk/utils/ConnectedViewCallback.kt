package com.gardafen.members.sdk.utils

/**
 * Callbacks that report when a view is shown or hidden; a null duration means the caller passes no
 * animation length.
 */
interface ConnectedViewCallback {
    /**
     * Method that should be called when the Android view is shown and ready to be used.
     */
    fun onShowView(viewId: Int, alpha: Float, duration: Long? = null)

    /**
     * Method that should be called when the Android view is hidden and shouldn't be able to be used.
     */
    fun onHideView(viewId: Int, duration: Long? = null)
}
