/*
 * Creates threads for a Runnable and names them THREAD_NAME_PREFIX plus the given name, unless the
 * name is null or the device runs API level Q.
 */
package com.gardafen.concurrency

import android.os.Build

/** creates threads named with [THREAD_NAME_PREFIX], where applicable */
internal class NamedThread {
    companion object Factory {
        @JvmOverloads
        fun create(target: Runnable, name: String? = null) = when {
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || name == null -> Thread(target)
            else -> Thread(target, THREAD_NAME_PREFIX + name)
        }
    }
}
