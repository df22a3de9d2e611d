package com.gardafen.concurrency

import android.os.Build

/** prefix used for naming threads triggered throughout the SDK */
internal const val THREAD_NAME_PREFIX = "td__"

/** helper for setting this prefix on the calling thread, where applicable. */
internal fun setThreadName(name: String) {
    when {
        // On API level Q the calling thread is left unrenamed; every other level gets the prefix.
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> return
    }
    Thread.currentThread().apply { this.name = THREAD_NAME_PREFIX + name }
}
