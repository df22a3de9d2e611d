/*
 * Wraps raw message JSON, with equality and hash resting only on the mutable id, so two messages
 * with the same id compare equal.
 */
package com.gardafen.members.sdk.data.message

import org.json.JSONObject

open class TDMessageBase(open val rawData: JSONObject) {

    var id: String = ""
    var viewed: Boolean = false
    open var updatedAt: String? = null

    override fun equals(other: Any?) =
            if (other is TDMessageBase) {
                this.id == other.id
            } else {
                super.equals(other)
            }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
