/*
 * Holds shared constants: the camera and microphone permissions that video needs.
 */
package com.gardafen.members.sdk.utils

import android.Manifest
import kotlin.jvm.JvmField

object Constants {
    /**
     * Exposed as a plain static field so Java callers can read it without a getter.
     */
    @JvmField
    val VIDEO_PERMISSIONS = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
}
