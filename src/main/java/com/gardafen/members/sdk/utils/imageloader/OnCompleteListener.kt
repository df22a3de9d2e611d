/*
 * Callback for image loads: success brings a bitmap, and failure comes through onFailure.
 */
package com.gardafen.members.sdk.utils.imageloader

import android.graphics.Bitmap

/**
 * Told, on the main thread, when an image has loaded or could not be loaded.
 */
interface OnCompleteListener : OnFailListener {
    fun onImageLoaded(bitmap: Bitmap?)
}
