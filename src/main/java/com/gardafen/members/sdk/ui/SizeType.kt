/*
 * Size pairs each kind with a number, which PARENT and CONTENT leave at 0.
 */
package com.gardafen.members.sdk.ui

/**
 * How a layout size is measured: dp, the parent's size, a percentage of it, or the content's size.
 */
enum class SizeType {
    DP,
    PARENT,
    PERCENT,
    CONTENT
}
