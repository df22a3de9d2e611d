package com.gardafen.members.sdk.internal

import android.hardware.display.DisplayManager

/**
 * Simplified shim for the DisplayListener so implementers only need to provide `onDisplayChanged`.
 * The `onDisplayAdded` and `onDisplayRemoved` callbacks default to doing nothing.
 */
internal interface OnDisplayChangedListener : DisplayManager.DisplayListener {

    /**
     * Empty on purpose, so implementers only need to override onDisplayChanged.
     */
    override fun onDisplayAdded(displayId: Int) {
    }

    /**
     * Empty on purpose, so removed displays are ignored.
     */
    override fun onDisplayRemoved(displayId: Int) {
    }
}
