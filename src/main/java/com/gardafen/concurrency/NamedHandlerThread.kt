package com.gardafen.concurrency

import android.os.Build
import android.os.HandlerThread
import android.os.Process

/** a [HandlerThread] named with [THREAD_NAME_PREFIX] where applicable, the looper-backed sibling of [NamedThread] */
open class NamedHandlerThread @JvmOverloads constructor(name: String, priority: Int = Process.THREAD_PRIORITY_DEFAULT) :
    // As with NamedThread, API level Q keeps the plain name.
    HandlerThread(if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) name else THREAD_NAME_PREFIX + name, priority)
