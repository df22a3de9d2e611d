/*
 * WebView that checks on each scroll whether the bottom of the page is in view, and if so calls
 * its callback.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that tells its callback when the user has scrolled to the bottom of the page.
 */
class ObservableWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface ScrollCallback {
        fun onBottomReached()
    }

    private var scrollCallback: ScrollCallback? = null

    fun setScrollCallback(callback: ScrollCallback?) {
        scrollCallback = callback
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // contentHeight is in CSS pixels, so density scales it to view pixels. With content 1000
        // high, density 2 and a view 800 tall, the callback fires on every scroll once t reaches
        // 1199.
        val contentBottom = contentHeight * resources.displayMetrics.density
        if (t + height >= contentBottom - 1) {
            scrollCallback?.onBottomReached()
        }
    }
}
