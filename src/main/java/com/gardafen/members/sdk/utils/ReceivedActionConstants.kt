/*
 * Holds compile-time string constants, inlined where used: the three ending in _KEY are key names,
 * and the other eight are slash-separated paths beginning with screens/.
 */
package com.gardafen.members.sdk.utils

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
object ReceivedActionConstants {
    const val ACTION_TYPE_KEY = "action_type"
    const val ACCOLADE_OAUTH_ACTION_VALUE = "screens/accolade_oauth"
    const val REFER_A_COWORKER_ACTION_VALUE = "screens/refer_a_coworker"
    const val FORGOT_PASSWORD_ACTION_VALUE = "screens/authentication/forgot_password_token"
    const val MOBILE_URL_KEY = "mobile_url"
    const val MOBILE_LAUNCH_SCREEN_NAME_KEY = "mobile_launch_screen_name"
    const val VIDEO_VISIT_WELCOME_PAGE_ACTION_VALUE = "screens/welcome_page"
    /**
     * This path and VIDEO_VISIT_WELCOME_PAGE_ACTION_VALUE differ in letter case and underscore, so
     * they are two distinct strings.
     */
    const val WELCOME_PAGE = "screens/welcomePage"
    const val ONE_CLICK_VIDEO_ACTION_VALUE = "screens/one_click_video"
    const val VERIFY_IDENTITY = "screens/verify_identity"
    const val RETAIL_TYPE_SELECTION_ACTION_VALUE = "screens/retail_registration/type_selection"
}
