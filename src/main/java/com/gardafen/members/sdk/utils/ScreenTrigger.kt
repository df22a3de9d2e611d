/*
 * Pairs each of two screen events with the lowercase key that getKey returns.
 */
package com.gardafen.members.sdk.utils

enum class ScreenTrigger(private val key: String) {
    DISPLAY("display"), DISMISS("dismiss");

    fun getKey(): String = key
}
