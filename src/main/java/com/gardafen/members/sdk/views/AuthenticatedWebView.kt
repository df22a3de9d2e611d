/*
 * A web view field that loads pages with an auth token header, plus an optional cookie, when its
 * field data carries a token, and loads the URL plainly otherwise. The companion create builds the
 * view, inserts it into the root at the given index and applies the field layout params.
 */
package com.gardafen.members.sdk.views

import android.app.Activity
import android.view.ViewGroup
import android.webkit.CookieManager
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldUtils
import org.json.JSONObject

class AuthenticatedWebView(
        activity: Activity,
        controller: BaseViewController,
        fieldData: Field
) : WebViewField(activity, controller, fieldData) {

    companion object {
        const val TYPE = "authenticatedWebView"

        fun create(activity: Activity,
                   root: ViewGroup,
                   field: Field,
                   index: Int,
                   viewController: BaseViewController
        ): Boolean {

            val webView = AuthenticatedWebView(activity, viewController, field)
            UIFactory.Helpers.run {
                addToRootView(webView, root, index)
                applyFieldLayoutParams(activity, field)
            }
            return true
        }
    }

    override fun loadWebUrl(url: String) {
        var authenticated = false
        val result = FieldUtils.getFieldData(field)
        if (result != null && result.has("auth_token")) {
            result.run {
                // When a cookie object is present, every cookie in the shared CookieManager is
                // removed first, and then the cookie is set with arg1 as its URL and arg2 as its
                // value.
                if (has("cookie")) {
                    val cookie = get("cookie") as JSONObject
                    CookieManager.getInstance().run {
                        setAcceptCookie(true)
                        removeAllCookies(null)
                        setCookie(cookie.getString("arg1"), cookie.getString("arg2"))
                    }
                }

                val token = getString("auth_token")
                val headers = hashMapOf<String, String>()
                headers["x-session-token"] = token
                loadUrl(url, headers)
                authenticated = true
            }
        }
        // Reached only when the field data is missing or has no auth_token.
        if (!authenticated) loadUrl(url)
    }

    /**
     * An empty override, so this view sets no web view client of its own.
     */
    override fun setWebViewClient() {}
}
