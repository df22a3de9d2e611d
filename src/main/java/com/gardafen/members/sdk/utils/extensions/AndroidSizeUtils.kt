/*
 * Holds a shared zero-by-zero Size constant for Java and Kotlin callers.
 */
package com.gardafen.members.sdk.utils.extensions

import android.util.Size

object AndroidSizeUtils {
    /** A size of 0 by 0 pixels. */
    @JvmField
    val EMPTY_SIZE = Size(0, 0)
}
