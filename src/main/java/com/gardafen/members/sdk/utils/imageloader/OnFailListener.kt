/*
 * Failure-only callback, which OnCompleteListener extends with a success method.
 */
package com.gardafen.members.sdk.utils.imageloader

/**
 * Told when an image could not be loaded.
 */
interface OnFailListener {
    fun onFailure()
}
