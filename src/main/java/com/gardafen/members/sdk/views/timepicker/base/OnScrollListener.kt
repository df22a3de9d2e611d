/*
 * Callback contract reporting a wheel's scroll state as one of the three constants below.
 */
package com.gardafen.members.sdk.views.timepicker.base

interface OnScrollListener {

    fun onScrollStateChange(view: BaseWheel, scrollState: Int)

    companion object {
        const val SCROLL_STATE_IDLE = 0

        const val SCROLL_STATE_TOUCH_SCROLL = 1

        const val SCROLL_STATE_FLING = 2
    }

}
