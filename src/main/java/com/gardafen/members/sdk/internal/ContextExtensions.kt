/*
 * Fetches a system service of type T from the context, throwing IllegalStateException when none
 * exists.
 */
package com.gardafen.members.sdk.internal

import android.content.Context
import androidx.core.content.ContextCompat

internal inline fun <reified T : Any> Context.requireSystemService(): T =
    checkNotNull(ContextCompat.getSystemService(this, T::class.java)) {
        "No system service found for type ${T::class}"
    }
