/*
 * Builds a BoldClickableSpan in the given color whose onClick runs the click lambda and ignores
 * the clicked view.
 */
@file:JvmName("BoldClickableSpanKt")

package com.gardafen.members.sdk.views

import android.view.View

fun BoldClickableSpan(color: Int, click: () -> Unit): BoldClickableSpan = object : BoldClickableSpan(color) {
    override fun onClick(widget: View) = click()
}
