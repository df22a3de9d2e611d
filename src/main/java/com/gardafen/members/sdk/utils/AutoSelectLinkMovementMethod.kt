/*
 * Holds no state, so one shared instance serves every TextView. Text with no clickable span gets
 * the default focus handling.
 */
package com.gardafen.members.sdk.utils

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

/**
 * A LinkMovementMethod that selects the first link whenever the text takes focus, from any
 * direction, so the link can be activated at once with the keyboard or D-pad.
 */
class AutoSelectLinkMovementMethod : LinkMovementMethod() {

    override fun onTakeFocus(view: TextView, text: Spannable, dir: Int) {
        // Picks the span that starts earliest in the text, whatever order getSpans returns them
        // in.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).minByOrNull { text.getSpanStart(it) }
        if (link != null) {
            // The selection covers exactly that link, anchored at its end.
            Selection.setSelection(text, text.getSpanEnd(link), text.getSpanStart(link))
        } else {
            super.onTakeFocus(view, text, dir)
        }
    }

    companion object {
        private val instance = AutoSelectLinkMovementMethod()

        @JvmStatic
        fun getInstance(): AutoSelectLinkMovementMethod = instance
    }
}
