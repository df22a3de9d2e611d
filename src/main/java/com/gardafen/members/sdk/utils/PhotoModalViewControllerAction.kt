/*
 * Callback that returns a photo modal's photo, confirmation flag and optional caption.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Photo

interface PhotoModalViewControllerAction {
    fun photoModalDidFinishWithImage(image: Photo, isConfirmed: Boolean, caption: String? = null)
}
