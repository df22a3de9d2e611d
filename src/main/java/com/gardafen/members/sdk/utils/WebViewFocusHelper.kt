package com.gardafen.members.sdk.utils

import android.annotation.SuppressLint
import android.graphics.Rect
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlin.math.roundToInt

/**
 * Tracks the bounds of the focused element of a WebView's page. A script on the page reports them
 * on every focus change, so [getFocusedRectSync] can answer at once from the last report.
 */
class WebViewFocusHelper @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface") constructor(private val webView: WebView) {

    private val focusedRect = Rect()
    private val density = webView.resources.displayMetrics.density

    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, BRIDGE_NAME)
        installFocusListener()
    }

    /** Bounds of the focused element in WebView pixels; empty until the page reports a focus. */
    fun getFocusedRectSync(): Rect {
        // The page may have been reloaded since, so the listener is installed again (once per page).
        installFocusListener()
        return synchronized(focusedRect) { Rect(focusedRect) }
    }

    @JavascriptInterface
    fun onFocusedRect(left: Float, top: Float, right: Float, bottom: Float) {
        synchronized(focusedRect) {
            focusedRect.set((left * density).roundToInt(), (top * density).roundToInt(), (right * density).roundToInt(), (bottom * density).roundToInt())
        }
    }

    private fun installFocusListener() {
        webView.evaluateJavascript(FOCUS_LISTENER_SCRIPT, null)
    }

    private companion object {
        const val BRIDGE_NAME = "GardafenFocusHelper"

        // Page coordinates (client rect plus scroll) in CSS pixels.
        const val FOCUS_LISTENER_SCRIPT = "(function(){if(window.__gardafenFocus)return;window.__gardafenFocus=true;" +
            "document.addEventListener('focusin',function(e){var r=e.target.getBoundingClientRect();" +
            "$BRIDGE_NAME.onFocusedRect(r.left+window.scrollX,r.top+window.scrollY,r.right+window.scrollX,r.bottom+window.scrollY);},true);})();"
    }
}
