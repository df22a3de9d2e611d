/*
 * Linear interpolation, so fraction 0 gives start, 1 gives end and 0.5 the midpoint.
 */
package com.gardafen.math

internal fun lerp(start: Float, end: Float, fraction: Float): Float {
    return start + fraction * (end - start)
}
