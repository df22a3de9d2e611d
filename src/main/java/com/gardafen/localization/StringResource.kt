/*
 * Declares string lookup by key with format arguments, and the result may be null.
 */
package com.gardafen.localization

interface StringResource {
    fun getString(key: String, vararg args: Any?): String?
}
