/*
 * Holds four float insets and converts them to and from a brace-wrapped string ordered top, left,
 * bottom, right.
 */
package com.gardafen.members.sdk.views

import com.gardafen.members.sdk.utils.Logger

class Padding {
    @JvmField
    var left: Float = 0f
    @JvmField
    var top: Float = 0f
    @JvmField
    var right: Float = 0f
    @JvmField
    var bottom: Float = 0f

    constructor()

    constructor(padding: String) {
        try {
            val serializedPadding = padding.replace("{", "").replace("}", "")

            val paddings = serializedPadding.split(",").toList()
            // Any count other than four, like a non-numeric entry, throws into the catch, which
            // logs the error and zeroes every side.
            if (paddings.size != 4) throw Exception()

            // Example: "{4,8,12,16}" gives top 4, left 8, bottom 12, right 16.
            left = paddings[1].toFloat()
            top = paddings[0].toFloat()

            right = paddings[3].toFloat()
            bottom = paddings[2].toFloat()
        } catch (e: Exception) {
            Logger.TDLogE(this, "error: ${e.message}")
            left = 0f
            top = 0f
            right = 0f
            bottom = 0f
        }
    }

    constructor(left: Float, top: Float, right: Float, bottom: Float) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
    }

    fun serialize(): String {
        // Values are truncated by toInt, so a left of 2.7f serializes as 2.
        return "{${top.toInt()},${left.toInt()},${bottom.toInt()},${right.toInt()}}"
    }

    override fun toString(): String {
        return "top: $top, left: $left, bottom: $bottom, right: $right\n"
    }
}
