/*
 * Toggles immersive full-screen mode and the keep-screen-on flag for one activity's window.
 * Construction captures the window's system UI flags, so turning full screen off restores them.
 */
package com.gardafen.ui

import android.app.Activity
import android.view.View
import android.view.WindowManager

class WindowUtils(private val activity: Activity) {

    /**
     * Read once at construction; flag changes made after that point are lost when full screen is
     * switched off.
     */
    private val defaultSystemUiFlag: Int = activity.window.decorView.systemUiVisibility

    fun setFullScreen(fullScreen: Boolean) {
        // Assignment replaces every existing system UI flag rather than adding to them.
        activity.window.decorView.systemUiVisibility = if (fullScreen) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    // In sticky immersive mode, a swipe shows the bars temporarily, and they hide
                    // again on their own.
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            defaultSystemUiFlag
        }
    }

    fun setFlagKeepScreenOn(keepOn: Boolean) {
        // Adding or clearing the flag affects only this activity's window.
        activity.window.run {
            if (keepOn) {
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}
