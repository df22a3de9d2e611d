package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.GardafenSdkPreferences
import org.json.JSONObject

object DeepLinkUtils {

    /**
     * checks if the stored preferences hold the params of a deep link and handles it
     */
    @JvmStatic
    fun handleDeepLink(controller: DeepLinkController, screenNameCheck: String? = null) {
        val deepLinkParamsString = GardafenSdkPreferences.getInstance().deepLinkParams
        if (deepLinkParamsString != null) {
            val incomingParamsJson = JSONObject(deepLinkParamsString)
            val url = incomingParamsJson.optString("mobile_url")
            var canHandle = true
            // Links that do not require login skip both checks and are handled right away.
            if (requiresLogin(url)) {
                if (screenNameCheck != null) {
                    // Only handle it on the requested launch screen (the home screen by default),
                    // and not while the authentication screen is shown
                    val mobileLaunchScreenName = incomingParamsJson.optString("mobile_launch_screen_name").takeIf { it.isNotBlank() }
                    // With no launch screen name in the params, the home screen name is used, so
                    // only the matching screen takes the link.
                    canHandle = screenNameCheck == (mobileLaunchScreenName ?: controller.getHomeScreenName()) && !controller.isAuthScreenShowing()
                } else {
                    // A logged-in user is needed and no authentication screen must be shown
                    canHandle = ApiInstance.currentUser != null && !controller.isTopViewControllerAuthScreen() && !controller.isAuthScreenShowing()
                }
            }

            if (canHandle) {
                // The stored params are cleared before dispatch so that a later call cannot handle
                // the same link twice.
                clearDeepLinkParams()
                val actionType = incomingParamsJson.optString("action_type")
                controller.onHandleReceivedAction(actionType, incomingParamsJson, false)
            }
        }
    }

    /**
     * saves the deep link params until they are handled or cleared
     */
    @JvmStatic
    fun setDeepLinkParams(deepLinkParams: String?) {
        GardafenSdkPreferences.getInstance().deepLinkParams = deepLinkParams
    }

    @JvmStatic
    fun clearDeepLinkParams() {
        setDeepLinkParams(null)
    }

    private fun requiresLogin(url: String): Boolean {
        val warnUrls = ArrayList<String>()
        warnUrls.add("screens/authentication/forgot_password_token")
        warnUrls.add("screens/welcomePage")
        warnUrls.add("screens/one_click_video")
        warnUrls.add("screens/retail_registration/type_selection")
        warnUrls.add("screens/refer_a_coworker")
        warnUrls.add("screens/accolade_oauth")
        warnUrls.add("screens/welcome_page")
        warnUrls.add("screens/verify_identity")

        for (warnUrl in warnUrls) {
            // This is a substring match, so any URL that contains a listed path, even as part of a
            // longer path, counts as not needing login.
            if (url.contains(warnUrl)) {
                return false
            }
        }
        return true
    }

    interface DeepLinkController {
        fun onHandleReceivedAction(actionType: String, incomingParamsJson: JSONObject, isFromIntent: Boolean)
        fun getHomeScreenName(): String
        fun isTopViewControllerAuthScreen(): Boolean
        fun isAuthScreenShowing(): Boolean
    }
}
